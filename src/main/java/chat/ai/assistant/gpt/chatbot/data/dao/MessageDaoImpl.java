/*
 * Reads and writes rows of the `message` table for ChatMessage objects through Room. Each write
 * method opens a transaction on the shared RoomDatabase, runs one prebuilt adapter or shared
 * statement, marks the transaction successful and ends it in a finally block, so a thrown
 * exception leaves the table unchanged. Each read binds its argument into a pooled
 * RoomSQLiteQuery, walks the cursor and then closes the cursor and releases the query even when
 * mapping fails. The adapters and statements are built once in the constructor and reused by every
 * later call.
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

import chat.ai.assistant.gpt.chatbot.data.model.ChatMessage;

public final class MessageDaoImpl implements TreeBatch {
  private final RoomDatabase database;

  /**
   * Writes with INSERT OR REPLACE, so a message whose msgID already exists replaces that row
   * instead of failing; nullif(?, 0) sends NULL rather than 0 for msgID, so an unsaved message
   * does not claim key 0.
   */
  private final EntityInsertionAdapter<ChatMessage> insertionAdapterOfChatMessage;

  /**
   * Deletes match on msgID alone; every other field of the passed message is ignored.
   */
  private final EntityDeletionOrUpdateAdapter<ChatMessage> deletionAdapterOfChatMessage;

  /**
   * Shared statements hand out one compiled statement per acquire; each caller must release it
   * when done so it can be reused.
   */
  private final SharedSQLiteStatement deleteBySessionIdStatement;

  private final SharedSQLiteStatement deleteByMsgAiIdStatement;

  public MessageDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapterOfChatMessage = new EntityInsertionAdapter<ChatMessage>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `message` (`msgID`,`role`,`content`,`time`,`session_id`,`msg_ai_id`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ChatMessage entity) {
        // Bind positions 1 to 6 follow the column order in the INSERT text above; reordering
        // either side stores values in the wrong columns.
        statement.bindLong(1, entity.msgID);
        // role and content may be null, so they are bound as SQL NULL instead of going through
        // bindString.
        if (entity.role == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.role);
        }
        if (entity.content == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.content);
        }
        statement.bindLong(4, entity.time);
        statement.bindLong(5, entity.sessionId);
        statement.bindLong(6, entity.msgAiId);
      }
    };
    this.deletionAdapterOfChatMessage = new EntityDeletionOrUpdateAdapter<ChatMessage>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `message` WHERE `msgID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ChatMessage entity) {
        statement.bindLong(1, entity.msgID);
      }
    };
    // The update adapter is created but never kept or used.
    new EntityDeletionOrUpdateAdapter<ChatMessage>(database) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `message` SET `msgID` = ?,`role` = ?,`content` = ?,`time` = ?,`session_id` = ?,`msg_ai_id` = ? WHERE `msgID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ChatMessage entity) {
        // Position 7 binds msgID a second time for the WHERE clause, matching the old key to the
        // new one.
        statement.bindLong(1, entity.msgID);
        if (entity.role == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.role);
        }
        if (entity.content == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.content);
        }
        statement.bindLong(4, entity.time);
        statement.bindLong(5, entity.sessionId);
        statement.bindLong(6, entity.msgAiId);
        statement.bindLong(7, entity.msgID);
      }
    };
    this.deleteBySessionIdStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM MESSAGE WHERE session_id = ?";
        return _query;
      }
    };
    this.deleteByMsgAiIdStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM MESSAGE WHERE msg_ai_id = ?";
        return _query;
      }
    };
    // The delete-all statement is created but never kept or used.
    new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM MESSAGE";
        return _query;
      }
    };
  }

  /**
   * No type converters are needed, because every column maps to a String or a long.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void deleteByAiId(final long msgAiId) {
    // Acquires the pooled statement, binds the id, and deletes every row carrying that msg_ai_id
    // inside one transaction.
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteByMsgAiIdStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, msgAiId);
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      // Release runs in finally, so the shared statement is returned to the pool even if the
      // delete throws.
      deleteByMsgAiIdStatement.release(_stmt);
    }
  }

  @Override
  public int delete(final ChatMessage msg) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // handle returns how many rows were deleted: 1 when a row with this msgID exists, 0 when
      // none does.
      final int _total = 0 + deletionAdapterOfChatMessage.handle(msg);
      database.setTransactionSuccessful();
      return _total;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public List<ChatMessage> getBySessionId(final long sessionId) {
    // Rows come back newest first; for times 100, 300 and 200 the list order is 300, 200, 100.
    final String _sql = "SELECT * FROM MESSAGE WHERE session_id = ? ORDER BY `time` DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sessionId);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Column positions are looked up once before the loop; a missing column throws instead of
      // yielding wrong data.
      final int _cursorIndexOfMsgID = CursorUtil.getColumnIndexOrThrow(_cursor, "msgID");
      final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
      final int _cursorIndexOfMsgAiId = CursorUtil.getColumnIndexOrThrow(_cursor, "msg_ai_id");
      // The list is presized to the row count; an unknown session gives an empty list, never null.
      final List<ChatMessage> _result = new ArrayList<ChatMessage>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _tmpRole;
        if (_cursor.isNull(_cursorIndexOfRole)) {
          _tmpRole = null;
        } else {
          _tmpRole = _cursor.getString(_cursorIndexOfRole);
        }
        final String _tmpContent;
        if (_cursor.isNull(_cursorIndexOfContent)) {
          _tmpContent = null;
        } else {
          _tmpContent = _cursor.getString(_cursorIndexOfContent);
        }
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        final long _tmpSessionId;
        _tmpSessionId = _cursor.getLong(_cursorIndexOfSessionId);
        final long _tmpMsgAiId;
        _tmpMsgAiId = _cursor.getLong(_cursorIndexOfMsgAiId);
        // msgID is not a constructor argument, so it is copied into the object after construction.
        final ChatMessage _item = new ChatMessage(_tmpRole,_tmpContent,_tmpTime,_tmpSessionId,_tmpMsgAiId);
        final long _tmpMsgID;
        _tmpMsgID = _cursor.getLong(_cursorIndexOfMsgID);
        _item.msgID = _tmpMsgID;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insertAll(final ChatMessage... msgs) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // All messages go in under one transaction, so if any insert throws, none of them are kept.
      insertionAdapterOfChatMessage.insert(msgs);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public long insert(final ChatMessage msg) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Returns the row id SQLite assigned or reused, which lets the caller learn the key of a
      // message saved with msgID 0.
      final long _result = insertionAdapterOfChatMessage.insertAndReturnId(msg);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void deleteBySessionId(final long sessionId) {
    database.assertNotSuspendingTransaction();
    // Same acquire, bind, execute and release steps as deleteByAiId, but removes all rows of one
    // session.
    final SupportSQLiteStatement _stmt = deleteBySessionIdStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, sessionId);
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteBySessionIdStatement.release(_stmt);
    }
  }

  @Override
  public int countByAiId(final long msgAiId) {
    // COUNT(msgID) counts rows whose msgID is not NULL among those with the given msg_ai_id.
    final String _sql = "SELECT COUNT(msgID) FROM MESSAGE WHERE msg_ai_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, msgAiId);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _result;
      // An aggregate query returns one row, so moveToFirst normally succeeds; the else branch
      // returns 0 if the cursor is empty.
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
  public void delete(final List<ChatMessage> msgs) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Every message in the list is deleted by msgID within one transaction; an empty list
      // deletes nothing and still commits.
      deletionAdapterOfChatMessage.handleMultiple(msgs);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }
}
