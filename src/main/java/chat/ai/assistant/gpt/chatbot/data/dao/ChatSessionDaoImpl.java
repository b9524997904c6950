/*
 * Stores and reads chat sessions in the chat_session table through Room's SQLite layer, and builds
 * list summaries by joining each session with its row in the ai table. The constructor prepares
 * insert, update and delete adapters and a shared delete-by-ai statement, all bound to the one
 * RoomDatabase held in __db, and the public methods run them. Every write runs inside its own
 * transaction, which is marked successful only after the statement finishes, so a thrown error
 * rolls it back. Every read acquires a query, runs it, maps cursor columns into ChatSession or
 * ChatSummary objects, and closes the cursor and releases the query in a finally block.
 */
package chat.ai.assistant.gpt.chatbot.data.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import chat.ai.assistant.gpt.chatbot.data.model.ChatSession;
import chat.ai.assistant.gpt.chatbot.data.model.ChatSummary;

/**
 * Every read and write method here blocks the calling thread until SQLite answers, since each
 * returns its result directly rather than through a callback or observable.
 */
public final class ChatSessionDaoImpl implements TreeIndex {
  private final RoomDatabase __db;

  /**
   * Writes a whole ChatSession row; see its query for how a zero sessionID is handled.
   */
  private final EntityInsertionAdapter<ChatSession> __insertionAdapterOfChatSession;

  /**
   * Deletes by primary key only, whatever the entity's other fields hold.
   */
  private final EntityDeletionOrUpdateAdapter<ChatSession> __deletionAdapterOfChatSession;

  /**
   * Rewrites every column of the row whose sessionID matches the entity's.
   */
  private final EntityDeletionOrUpdateAdapter<ChatSession> __updateAdapterOfChatSession;

  /**
   * Shared statement reused across calls to deleteByAiId; each acquire must be paired with a
   * release so later calls can take it again.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByAiId;

  public ChatSessionDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChatSession = new EntityInsertionAdapter<ChatSession>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) sends a sessionID of 0 as NULL, so a new ChatSession whose key is still 0
        // does not store a literal 0 as its key; a nonzero key such as 7 is written as given, and
        // OR REPLACE then overwrites any existing row 7 instead of failing.
        return "INSERT OR REPLACE INTO `chat_session` (`sessionID`,`session_ai_id`,`title`,`last_message`,`draft_message`,`pinned`,`background`,`theme`,`time_updated`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ChatSession entity) {
        // Bind indexes 1 to 9 follow the column list in the query, so adding or moving a column
        // means changing both together.
        statement.bindLong(1, entity.sessionID);
        statement.bindLong(2, entity.sessionAiId);
        if (entity.title == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.title);
        }
        if (entity.lastMessage == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.lastMessage);
        }
        if (entity.draftMessage == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.draftMessage);
        }
        // SQLite has no boolean type, so pinned is stored as 1 or 0; the reads below treat any
        // nonzero value as true.
        final int _tmp = entity.pinned ? 1 : 0;
        statement.bindLong(6, _tmp);
        if (entity.background == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.background);
        }
        if (entity.theme == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.theme);
        }
        statement.bindLong(9, entity.timeUpdated);
      }
    };
    this.__deletionAdapterOfChatSession = new EntityDeletionOrUpdateAdapter<ChatSession>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `chat_session` WHERE `sessionID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ChatSession entity) {
        // Only the key is bound, so a ChatSession with stale other fields still deletes the row
        // whose sessionID matches, and a key with no row deletes nothing.
        statement.bindLong(1, entity.sessionID);
      }
    };
    this.__updateAdapterOfChatSession = new EntityDeletionOrUpdateAdapter<ChatSession>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation fail the statement; the exception leaves update
        // before setTransactionSuccessful, so its transaction rolls back.
        return "UPDATE OR ABORT `chat_session` SET `sessionID` = ?,`session_ai_id` = ?,`title` = ?,`last_message` = ?,`draft_message` = ?,`pinned` = ?,`background` = ?,`theme` = ?,`time_updated` = ? WHERE `sessionID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ChatSession entity) {
        statement.bindLong(1, entity.sessionID);
        statement.bindLong(2, entity.sessionAiId);
        if (entity.title == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.title);
        }
        if (entity.lastMessage == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.lastMessage);
        }
        if (entity.draftMessage == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.draftMessage);
        }
        final int _tmp = entity.pinned ? 1 : 0;
        statement.bindLong(6, _tmp);
        if (entity.background == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.background);
        }
        if (entity.theme == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.theme);
        }
        statement.bindLong(9, entity.timeUpdated);
        // Parameter 10 is the WHERE key and equals parameter 1, so the row is found and rewritten
        // under the same sessionID; a session never inserted matches no row and nothing changes.
        statement.bindLong(10, entity.sessionID);
      }
    };
    this.__preparedStmtOfDeleteByAiId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM chat_session WHERE session_ai_id = ?";
        return _query;
      }
    };
    // Statement for clearing all sessions; it is created but not kept.
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM chat_session";
        return _query;
      }
    };
  }

  /**
   * Reports that no type converters are needed, since every column maps to a long, an int-backed
   * boolean or a String.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void deleteByAiId(final long aiID) {
    // Room's guard that throws when this blocking call is made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement; binding right after acquire and before
    // execute keeps aiID tied to this call.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByAiId.acquire();
    _stmt.bindLong(1, aiID);
    __db.beginTransaction();
    try {
      // Removes every session whose session_ai_id equals aiID; zero matches is not an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction runs before release, so the statement is handed back only after the write
      // is committed or rolled back.
      __db.endTransaction();
      __preparedStmtOfDeleteByAiId.release(_stmt);
    }
  }

  @Override
  public void delete(final ChatSession session) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the key and runs the delete; its row count is not passed back to the caller.
      __deletionAdapterOfChatSession.handle(session);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public ChatSession getById(final long sessionID) {
    // The second argument is the number of ? placeholders, which must match the single bindLong
    // below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM chat_session WHERE sessionID = ? LIMIT 1", 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sessionID);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // SELECT * gives no fixed column order, so each index is looked up by name; a renamed or
      // missing column throws here before any row is read.
      final int _cursorIndexOfSessionID = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionID");
      final int _cursorIndexOfSessionAiId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_ai_id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfLastMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message");
      final int _cursorIndexOfDraftMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "draft_message");
      final int _cursorIndexOfPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "pinned");
      final int _cursorIndexOfBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "background");
      final int _cursorIndexOfTheme = CursorUtil.getColumnIndexOrThrow(_cursor, "theme");
      final int _cursorIndexOfTimeUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "time_updated");
      final ChatSession _result;
      // moveToFirst is false when no row has this sessionID, which makes the method return null
      // rather than throw.
      if (_cursor.moveToFirst()) {
        final long _tmpSessionAiId;
        _tmpSessionAiId = _cursor.getLong(_cursorIndexOfSessionAiId);
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmpLastMessage;
        if (_cursor.isNull(_cursorIndexOfLastMessage)) {
          _tmpLastMessage = null;
        } else {
          _tmpLastMessage = _cursor.getString(_cursorIndexOfLastMessage);
        }
        final String _tmpDraftMessage;
        if (_cursor.isNull(_cursorIndexOfDraftMessage)) {
          _tmpDraftMessage = null;
        } else {
          _tmpDraftMessage = _cursor.getString(_cursorIndexOfDraftMessage);
        }
        final boolean _tmpPinned;
        final int _tmp;
        // The flag comes back as an int, and any nonzero value maps to true.
        _tmp = _cursor.getInt(_cursorIndexOfPinned);
        _tmpPinned = _tmp != 0;
        final String _tmpBackground;
        if (_cursor.isNull(_cursorIndexOfBackground)) {
          _tmpBackground = null;
        } else {
          _tmpBackground = _cursor.getString(_cursorIndexOfBackground);
        }
        final String _tmpTheme;
        if (_cursor.isNull(_cursorIndexOfTheme)) {
          _tmpTheme = null;
        } else {
          _tmpTheme = _cursor.getString(_cursorIndexOfTheme);
        }
        final long _tmpTimeUpdated;
        _tmpTimeUpdated = _cursor.getLong(_cursorIndexOfTimeUpdated);
        // The constructor takes every field except the key, so sessionID is set right after;
        // without it the returned session would keep key 0, which insert would send as NULL and
        // store as a new row.
        _result = new ChatSession(_tmpSessionAiId,_tmpTitle,_tmpLastMessage,_tmpDraftMessage,_tmpPinned,_tmpBackground,_tmpTheme,_tmpTimeUpdated);
        _result.sessionID = _cursor.getLong(_cursorIndexOfSessionID);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query run even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long insert(final ChatSession session) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnId gives the row id SQLite used, for example the newly assigned key when
      // sessionID was 0; this method does not write it back into session, so callers that need it
      // must take it from the return value.
      long _result = __insertionAdapterOfChatSession.insertAndReturnId(session);
      // Reached only if the insert did not throw, so a failed insert leaves no partial write.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int countByAiId(final long aiID) {
    // This returns the number of sessions belonging to aiID, 0 when there are none. COUNT always
    // yields one row, so the else branch is a fallback only.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(sessionID) FROM chat_session WHERE session_ai_id = ?", 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, aiID);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ChatSummary> getAll() {
    // The comma join keeps only sessions whose session_ai_id has a matching ai row, so a session
    // pointing at a missing ai is left out. Ordering puts pinned rows first, then newest
    // time_updated: pinned A at 5, unpinned B at 9 and pinned C at 7 come back as C, A, B.
    final String _sql = "SELECT chat_session.sessionID as sessionID, chat_session.title as title, chat_session.last_message as lastMessage, chat_session.draft_message as draftMessage, chat_session.pinned as pinned, chat_session.time_updated as timeUpdated, ai.ai_id as aiID, ai.name as aiName, ai.profile_pic as aiProfilePic from chat_session, ai WHERE chat_session.session_ai_id = ai.ai_id ORDER BY CASE WHEN chat_session.pinned THEN 0 ELSE 1 END, chat_session.time_updated DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // getCount sizes the list to the row count up front; an empty result gives an empty list,
      // not null.
      final List<ChatSummary> _result = new ArrayList<ChatSummary>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ChatSummary _item;
        _item = new ChatSummary();
        // Columns are read by position, so these indexes must track the SELECT list order, from 0
        // for sessionID to 8 for aiProfilePic.
        _item.sessionID = _cursor.getLong(0);
        if (_cursor.isNull(1)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(1);
        }
        if (_cursor.isNull(2)) {
          _item.lastMessage = null;
        } else {
          _item.lastMessage = _cursor.getString(2);
        }
        if (_cursor.isNull(3)) {
          _item.draftMessage = null;
        } else {
          _item.draftMessage = _cursor.getString(3);
        }
        final int _tmp;
        _tmp = _cursor.getInt(4);
        _item.pinned = _tmp != 0;
        _item.timeUpdated = _cursor.getLong(5);
        // aiID is read from the ai table's key, which the join makes equal to the session's
        // session_ai_id.
        _item.aiID = _cursor.getLong(6);
        if (_cursor.isNull(7)) {
          _item.aiName = null;
        } else {
          _item.aiName = _cursor.getString(7);
        }
        if (_cursor.isNull(8)) {
          _item.aiProfilePic = null;
        } else {
          _item.aiProfilePic = _cursor.getString(8);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ChatSession getAnyByAiId(final long aiID) {
    // With no ORDER BY, SQL does not fix which session comes back when aiID has several, so
    // callers should not expect the newest or a pinned one; the result is null when aiID has none.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM chat_session WHERE session_ai_id = ? LIMIT 1", 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, aiID);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSessionID = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionID");
      final int _cursorIndexOfSessionAiId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_ai_id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfLastMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message");
      final int _cursorIndexOfDraftMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "draft_message");
      final int _cursorIndexOfPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "pinned");
      final int _cursorIndexOfBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "background");
      final int _cursorIndexOfTheme = CursorUtil.getColumnIndexOrThrow(_cursor, "theme");
      final int _cursorIndexOfTimeUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "time_updated");
      final ChatSession _result;
      if (_cursor.moveToFirst()) {
        final long _tmpSessionAiId;
        _tmpSessionAiId = _cursor.getLong(_cursorIndexOfSessionAiId);
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmpLastMessage;
        if (_cursor.isNull(_cursorIndexOfLastMessage)) {
          _tmpLastMessage = null;
        } else {
          _tmpLastMessage = _cursor.getString(_cursorIndexOfLastMessage);
        }
        final String _tmpDraftMessage;
        if (_cursor.isNull(_cursorIndexOfDraftMessage)) {
          _tmpDraftMessage = null;
        } else {
          _tmpDraftMessage = _cursor.getString(_cursorIndexOfDraftMessage);
        }
        final boolean _tmpPinned;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPinned);
        _tmpPinned = _tmp != 0;
        final String _tmpBackground;
        if (_cursor.isNull(_cursorIndexOfBackground)) {
          _tmpBackground = null;
        } else {
          _tmpBackground = _cursor.getString(_cursorIndexOfBackground);
        }
        final String _tmpTheme;
        if (_cursor.isNull(_cursorIndexOfTheme)) {
          _tmpTheme = null;
        } else {
          _tmpTheme = _cursor.getString(_cursorIndexOfTheme);
        }
        final long _tmpTimeUpdated;
        _tmpTimeUpdated = _cursor.getLong(_cursorIndexOfTimeUpdated);
        _result = new ChatSession(_tmpSessionAiId,_tmpTitle,_tmpLastMessage,_tmpDraftMessage,_tmpPinned,_tmpBackground,_tmpTheme,_tmpTimeUpdated);
        _result.sessionID = _cursor.getLong(_cursorIndexOfSessionID);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ChatSummary> getRecent() {
    // This is the same join and order as getAll, capped at four rows. Pinned sessions fill the
    // slots first, so with five pinned sessions no unpinned one appears.
    final String _sql = "SELECT chat_session.sessionID as sessionID, chat_session.title as title, chat_session.last_message as lastMessage, chat_session.draft_message as draftMessage, chat_session.pinned as pinned, chat_session.time_updated as timeUpdated, ai.ai_id as aiID, ai.name as aiName, ai.profile_pic as aiProfilePic from chat_session, ai WHERE chat_session.session_ai_id = ai.ai_id ORDER BY CASE WHEN chat_session.pinned THEN 0 ELSE 1 END, chat_session.time_updated DESC LIMIT 4";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The mapping is the same as in getAll, reading the same column positions, over at most four
      // rows.
      final List<ChatSummary> _result = new ArrayList<ChatSummary>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ChatSummary _item;
        _item = new ChatSummary();
        _item.sessionID = _cursor.getLong(0);
        if (_cursor.isNull(1)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(1);
        }
        if (_cursor.isNull(2)) {
          _item.lastMessage = null;
        } else {
          _item.lastMessage = _cursor.getString(2);
        }
        if (_cursor.isNull(3)) {
          _item.draftMessage = null;
        } else {
          _item.draftMessage = _cursor.getString(3);
        }
        final int _tmp;
        _tmp = _cursor.getInt(4);
        _item.pinned = _tmp != 0;
        _item.timeUpdated = _cursor.getLong(5);
        _item.aiID = _cursor.getLong(6);
        if (_cursor.isNull(7)) {
          _item.aiName = null;
        } else {
          _item.aiName = _cursor.getString(7);
        }
        if (_cursor.isNull(8)) {
          _item.aiProfilePic = null;
        } else {
          _item.aiProfilePic = _cursor.getString(8);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void update(final ChatSession session) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The row count from handle is dropped, so updating a session whose key is absent looks like
      // success to the caller.
      __updateAdapterOfChatSession.handle(session);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
