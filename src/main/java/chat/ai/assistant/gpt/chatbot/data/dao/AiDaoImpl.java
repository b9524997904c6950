/*
 * Maps AiAssistant objects to and from rows of the `ai` SQLite table through Room. The constructor
 * builds three statement adapters, for insert, delete and update, and each one binds entity fields
 * to numbered placeholders in column order. insert, update and delete run their adapter inside a
 * transaction that is marked successful only if the adapter call returns normally. getAll and
 * getById run SELECT * queries and rebuild AiAssistant objects column by column, setting id after
 * construction. size counts only the rows whose creator is '1', and every read closes its cursor
 * and releases its pooled query in a finally block.
 */
package chat.ai.assistant.gpt.chatbot.data.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;

/**
 * Implements the TreeNode operations against the RoomDatabase passed to the constructor. Every
 * method runs synchronously on the calling thread and returns only after SQLite has finished.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AiDaoImpl implements TreeNode {
  // Shared by the adapters and all queries in this class. Each transaction and cursor opened here
  // goes through this instance.
  private final RoomDatabase db;

  // Writes a whole AiAssistant row, replacing any existing row that conflicts with it. insert uses
  // it and returns the resulting row id.
  private final EntityInsertionAdapter<AiAssistant> insertAdapter;

  // Removes a row by ai_id only; the other fields of the passed entity are ignored.
  private final EntityDeletionOrUpdateAdapter<AiAssistant> deleteAdapter;

  // Rewrites every column of the row whose ai_id equals the entity's id.
  private final EntityDeletionOrUpdateAdapter<AiAssistant> updateAdapter;

  public AiDaoImpl(RoomDatabase database) {
    this.db = database;
    this.insertAdapter = new EntityInsertionAdapter<AiAssistant>(database) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an entity that still has id 0 is not stored
        // under key 0. INSERT OR REPLACE means that a non-zero id already in the table, or any
        // other unique conflict, deletes the old row and writes this one in its place.
        return "INSERT OR REPLACE INTO `ai` (`ai_id`,`key`,`name`,`system_message`,`desc`,`profile_pic`,`temperature`,`creator`,`visibility`,`hide_system_message`,`handle`,`voice`,`time_created`,`time_updated`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AiAssistant entity) {
        // Placeholder numbers must match the column list above, so adding a column means shifting
        // every later index here and in the update adapter.
        statement.bindLong(1, entity.id);
        // Nullable String fields go through bindNull when absent, so the column holds SQL NULL and
        // reads back as null in getAll and getById.
        if (entity.key == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.key);
        }
        if (entity.name == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.name);
        }
        if (entity.systemMessage == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.systemMessage);
        }
        if (entity.desc == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.desc);
        }
        if (entity.profilePic == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.profilePic);
        }
        // temperature, visibility and the two timestamps are primitives and are bound directly,
        // with no null case.
        statement.bindDouble(7, entity.temperature);
        if (entity.creator == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.creator);
        }
        statement.bindLong(9, entity.visibility);
        // The boolean is stored as 1 or 0; the readers turn any non-zero value back into true.
        final int tmp = entity.hideSystemMessage ? 1 : 0;
        statement.bindLong(10, tmp);
        if (entity.handle == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.handle);
        }
        if (entity.voice == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.voice);
        }
        statement.bindLong(13, entity.timeCreated);
        statement.bindLong(14, entity.timeUpdated);
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<AiAssistant>(database) {
      @Override
      public String createQuery() {
        // An id that matches no row deletes nothing and raises no error.
        return "DELETE FROM `ai` WHERE `ai_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AiAssistant entity) {
        statement.bindLong(1, entity.id);
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<AiAssistant>(database) {
      @Override
      public String createQuery() {
        // The id is bound twice: once in SET and once in WHERE, at placeholder 15. OR ABORT stops
        // this statement if a constraint fails, which is then seen as an exception from update.
        return "UPDATE OR ABORT `ai` SET `ai_id` = ?,`key` = ?,`name` = ?,`system_message` = ?,`desc` = ?,`profile_pic` = ?,`temperature` = ?,`creator` = ?,`visibility` = ?,`hide_system_message` = ?,`handle` = ?,`voice` = ?,`time_created` = ?,`time_updated` = ? WHERE `ai_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AiAssistant entity) {
        statement.bindLong(1, entity.id);
        if (entity.key == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.key);
        }
        if (entity.name == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.name);
        }
        if (entity.systemMessage == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.systemMessage);
        }
        if (entity.desc == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.desc);
        }
        if (entity.profilePic == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.profilePic);
        }
        statement.bindDouble(7, entity.temperature);
        if (entity.creator == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.creator);
        }
        statement.bindLong(9, entity.visibility);
        final int tmp = entity.hideSystemMessage ? 1 : 0;
        statement.bindLong(10, tmp);
        if (entity.handle == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.handle);
        }
        if (entity.voice == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.voice);
        }
        statement.bindLong(13, entity.timeCreated);
        statement.bindLong(14, entity.timeUpdated);
        // Placeholder 15 selects the row. For example, with id 7 the statement sets ai_id = 7
        // WHERE ai_id = 7, so the key stays the same; if no row has id 7, nothing changes and no
        // row is inserted.
        statement.bindLong(15, entity.id);
      }
    };
    // The delete-all statement is built but never stored or executed.
    new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // SQLite table names are case-insensitive, so AI here and in the read queries is the same
        // table as `ai` in the adapters.
        final String query = "DELETE FROM AI";
        return query;
      }
    };
  }

  // Returns an empty list because every field maps to a String or a primitive column without a
  // type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void delete(final AiAssistant ai) {
    // Room throws here if the call is made while a suspending transaction is open, rather than
    // risk blocking it.
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // The count of deleted rows returned by handle is dropped; the transaction commits whether
      // or not a row matched.
      deleteAdapter.handle(ai);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public long insert(final AiAssistant ai) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // insertAndReturnId gives the row id that SQLite assigned or replaced. It is captured before
      // the commit so it can be returned after endTransaction runs.
      long _result = insertAdapter.insertAndReturnId(ai);
      db.setTransactionSuccessful();
      return _result;
    } finally {
      // If anything threw before setTransactionSuccessful, endTransaction rolls the insert back.
      db.endTransaction();
    }
  }

  @Override
  public List<AiAssistant> getAll() {
    // Newest rows come first; rows with equal time_created have no defined relative order.
    final String _sql = "SELECT * FROM AI ORDER BY `time_created` DESC";
    // The query takes no arguments. It comes from a shared pool, so it must be released, which the
    // finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    // The cursor is not copied into memory and no cancellation signal is used, so it stays open
    // until the finally block closes it.
    final Cursor _cursor = androidx.room.util.DBUtil.query(db, _statement, false, null);
    try {
      // Column indexes are looked up once, before the loop. getColumnIndexOrThrow throws if a name
      // is missing from the result, so renaming a column without updating these strings fails on
      // the first read.
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ai_id");
      final int _cursorIndexOfKey = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSystemMessage = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "system_message");
      final int _cursorIndexOfDesc = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "desc");
      final int _cursorIndexOfProfilePic = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "profile_pic");
      final int _cursorIndexOfTemperature = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "temperature");
      final int _cursorIndexOfCreator = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "creator");
      final int _cursorIndexOfVisibility = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "visibility");
      final int _cursorIndexOfHideSystemMessage = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "hide_system_message");
      final int _cursorIndexOfHandle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "handle");
      final int _cursorIndexOfVoice = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "voice");
      final int _cursorIndexOfTimeCreated = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "time_created");
      final int _cursorIndexOfTimeUpdated = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "time_updated");
      // The list is sized to the row count up front, and an empty table returns an empty list, not
      // null.
      final List<AiAssistant> _result = new ArrayList<AiAssistant>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AiAssistant _item;
        final String _tmpKey;
        // Each nullable text column is checked with isNull first, so SQL NULL becomes Java null.
        if (_cursor.isNull(_cursorIndexOfKey)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getString(_cursorIndexOfKey);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpSystemMessage;
        if (_cursor.isNull(_cursorIndexOfSystemMessage)) {
          _tmpSystemMessage = null;
        } else {
          _tmpSystemMessage = _cursor.getString(_cursorIndexOfSystemMessage);
        }
        final String _tmpDesc;
        if (_cursor.isNull(_cursorIndexOfDesc)) {
          _tmpDesc = null;
        } else {
          _tmpDesc = _cursor.getString(_cursorIndexOfDesc);
        }
        final String _tmpProfilePic;
        if (_cursor.isNull(_cursorIndexOfProfilePic)) {
          _tmpProfilePic = null;
        } else {
          _tmpProfilePic = _cursor.getString(_cursorIndexOfProfilePic);
        }
        final double _tmpTemperature;
        // Primitive columns are read without a null check, unlike the text columns.
        _tmpTemperature = _cursor.getDouble(_cursorIndexOfTemperature);
        final String _tmpCreator;
        if (_cursor.isNull(_cursorIndexOfCreator)) {
          _tmpCreator = null;
        } else {
          _tmpCreator = _cursor.getString(_cursorIndexOfCreator);
        }
        final int _tmpVisibility;
        _tmpVisibility = _cursor.getInt(_cursorIndexOfVisibility);
        final boolean _tmpHideSystemMessage;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfHideSystemMessage);
        // Any non-zero stored value reads as true; for example, 2 gives true and 0 gives false.
        _tmpHideSystemMessage = _tmp != 0;
        final String _tmpHandle;
        if (_cursor.isNull(_cursorIndexOfHandle)) {
          _tmpHandle = null;
        } else {
          _tmpHandle = _cursor.getString(_cursorIndexOfHandle);
        }
        final String _tmpVoice;
        if (_cursor.isNull(_cursorIndexOfVoice)) {
          _tmpVoice = null;
        } else {
          _tmpVoice = _cursor.getString(_cursorIndexOfVoice);
        }
        final long _tmpTimeCreated;
        _tmpTimeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
        final long _tmpTimeUpdated;
        _tmpTimeUpdated = _cursor.getLong(_cursorIndexOfTimeUpdated);
        // The constructor takes key as its last argument, not in column order. Any change to the
        // constructor must be mirrored here and in getById.
        _item = new AiAssistant(_tmpName,_tmpSystemMessage,_tmpDesc,_tmpProfilePic,_tmpTemperature,_tmpCreator,_tmpVisibility,_tmpHideSystemMessage,_tmpHandle,_tmpVoice,_tmpTimeCreated,_tmpTimeUpdated,_tmpKey);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        // id is set after construction, so whatever id the constructor assigns is overwritten by
        // the stored key.
        _item.id = _tmpId;
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released back to the pool, on both the normal and
      // the exception path.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void update(final AiAssistant ai) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // An entity whose id matches no row updates nothing and still commits without error.
      updateAdapter.handle(ai);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public AiAssistant getById(final long aiId) {
    // LIMIT 1 stops the scan after the first match on ai_id.
    final String _sql = "SELECT * FROM AI WHERE ai_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The single placeholder is index 1, matching the argument count of 1 passed to acquire.
    _statement.bindLong(_argIndex, aiId);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ai_id");
      final int _cursorIndexOfKey = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSystemMessage = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "system_message");
      final int _cursorIndexOfDesc = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "desc");
      final int _cursorIndexOfProfilePic = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "profile_pic");
      final int _cursorIndexOfTemperature = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "temperature");
      final int _cursorIndexOfCreator = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "creator");
      final int _cursorIndexOfVisibility = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "visibility");
      final int _cursorIndexOfHideSystemMessage = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "hide_system_message");
      final int _cursorIndexOfHandle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "handle");
      final int _cursorIndexOfVoice = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "voice");
      final int _cursorIndexOfTimeCreated = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "time_created");
      final int _cursorIndexOfTimeUpdated = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "time_updated");
      final AiAssistant _result;
      // moveToFirst returns false when no row has this id, which leads to the null branch.
      if (_cursor.moveToFirst()) {
        final String _tmpKey;
        if (_cursor.isNull(_cursorIndexOfKey)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getString(_cursorIndexOfKey);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpSystemMessage;
        if (_cursor.isNull(_cursorIndexOfSystemMessage)) {
          _tmpSystemMessage = null;
        } else {
          _tmpSystemMessage = _cursor.getString(_cursorIndexOfSystemMessage);
        }
        final String _tmpDesc;
        if (_cursor.isNull(_cursorIndexOfDesc)) {
          _tmpDesc = null;
        } else {
          _tmpDesc = _cursor.getString(_cursorIndexOfDesc);
        }
        final String _tmpProfilePic;
        if (_cursor.isNull(_cursorIndexOfProfilePic)) {
          _tmpProfilePic = null;
        } else {
          _tmpProfilePic = _cursor.getString(_cursorIndexOfProfilePic);
        }
        final double _tmpTemperature;
        _tmpTemperature = _cursor.getDouble(_cursorIndexOfTemperature);
        final String _tmpCreator;
        if (_cursor.isNull(_cursorIndexOfCreator)) {
          _tmpCreator = null;
        } else {
          _tmpCreator = _cursor.getString(_cursorIndexOfCreator);
        }
        final int _tmpVisibility;
        _tmpVisibility = _cursor.getInt(_cursorIndexOfVisibility);
        final boolean _tmpHideSystemMessage;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfHideSystemMessage);
        _tmpHideSystemMessage = _tmp != 0;
        final String _tmpHandle;
        if (_cursor.isNull(_cursorIndexOfHandle)) {
          _tmpHandle = null;
        } else {
          _tmpHandle = _cursor.getString(_cursorIndexOfHandle);
        }
        final String _tmpVoice;
        if (_cursor.isNull(_cursorIndexOfVoice)) {
          _tmpVoice = null;
        } else {
          _tmpVoice = _cursor.getString(_cursorIndexOfVoice);
        }
        final long _tmpTimeCreated;
        _tmpTimeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
        final long _tmpTimeUpdated;
        _tmpTimeUpdated = _cursor.getLong(_cursorIndexOfTimeUpdated);
        _result = new AiAssistant(_tmpName,_tmpSystemMessage,_tmpDesc,_tmpProfilePic,_tmpTemperature,_tmpCreator,_tmpVisibility,_tmpHideSystemMessage,_tmpHandle,_tmpVoice,_tmpTimeCreated,_tmpTimeUpdated,_tmpKey);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        // Same post-construction id assignment as in getAll.
        _result.id = _tmpId;
      } else {
        // Callers get null, not an exception, for an unknown id and must check for it.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int size() {
    // Only rows whose creator equals the string '1' are counted, not the whole table. COUNT(ai_id)
    // also skips any row whose ai_id is NULL.
    final String _sql = "SELECT COUNT(ai_id) FROM AI WHERE creator = '1'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(db, _statement, false, null);
    try {
      final int _result;
      // COUNT returns one row even for an empty table, so moveToFirst succeeds there and the
      // result is 0. The else branch covers a cursor that has no row at all.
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
}
