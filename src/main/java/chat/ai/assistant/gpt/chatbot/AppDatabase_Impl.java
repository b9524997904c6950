/*
 * Implements the Room database. createOpenHelper builds a RoomOpenHelper callback that creates,
 * drops and opens the three tables, and gets the open helper from the configuration's factory
 * under the configured name. The invalidation tracker watches the same three tables. Each DAO is
 * built lazily, once per database, and kept in a volatile field. clearAllTables empties all three
 * tables in one transaction.
 */
package chat.ai.assistant.gpt.chatbot;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import chat.ai.assistant.gpt.chatbot.data.dao.AiDaoImpl;
import chat.ai.assistant.gpt.chatbot.data.dao.ChatSessionDaoImpl;
import chat.ai.assistant.gpt.chatbot.data.dao.MessageDaoImpl;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeBatch;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeIndex;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeNode;

/**
 * The Room database behind AppDatabase, found by Room.databaseBuilder under this name. Version 1
 * holds the tables ai, chat_session and message with the columns the three DAO classes read and
 * write.
 */
public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Written into Room's master table on create and passed as both identity hashes, so Room
     * checks the stored value against it when an existing file is opened.
     */
    private static final String IDENTITY_HASH = "chat_ai_assistant_database_v1";

    /**
     * Volatile so the double-checked creation in the getters publishes a fully built DAO to other
     * threads.
     */
    private volatile TreeNode aiDao;
    private volatile TreeIndex chatSessionDao;
    private volatile TreeBatch messageDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate(1) declares schema version 1; RoomOpenHelper calls createAllTables when the
        // database file is first created.
        final SupportSQLiteOpenHelper.Callback openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // IF NOT EXISTS leaves an existing table and its rows untouched instead of
                // failing.
                db.execSQL("CREATE TABLE IF NOT EXISTS `ai` (`ai_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `key` TEXT, `name` TEXT, `system_message` TEXT, `desc` TEXT, `profile_pic` TEXT, `temperature` REAL NOT NULL, `creator` TEXT, `visibility` INTEGER NOT NULL, `hide_system_message` INTEGER NOT NULL, `handle` TEXT, `voice` TEXT, `time_created` INTEGER NOT NULL, `time_updated` INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `chat_session` (`sessionID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `session_ai_id` INTEGER NOT NULL, `title` TEXT, `last_message` TEXT, `draft_message` TEXT, `pinned` INTEGER NOT NULL, `background` TEXT, `theme` TEXT, `time_updated` INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `message` (`msgID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `role` TEXT, `content` TEXT, `time` INTEGER NOT NULL, `session_id` INTEGER NOT NULL, `msg_ai_id` INTEGER NOT NULL)");
                // Creates Room's master table and stores IDENTITY_HASH in it, the value Room reads
                // back on later opens to check the schema.
                db.execSQL(RoomMasterTable.CREATE_QUERY);
                db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Drops only the three app tables; the master table is left in place.
                db.execSQL("DROP TABLE IF EXISTS `ai`");
                db.execSQL("DROP TABLE IF EXISTS `chat_session`");
                db.execSQL("DROP TABLE IF EXISTS `message`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            protected void onOpen(SupportSQLiteDatabase db) {
                // mDatabase is RoomDatabase's field for the open connection; it is set before the
                // tracker is set up on the same database.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            protected void onPreMigrate(SupportSQLiteDatabase db) {
                // Room's helper removes its FTS content-sync triggers before any migration SQL
                // runs.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            protected void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase db) {
                // Version 1 is the only version, so no migration ever runs.
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        // The name comes from the configuration; a null name gives an in-memory database.
        final SupportSQLiteOpenHelper.Configuration sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only writes to these tables notify observers; a table left off this list would never
        // tell observers of queries on it that its data changed.
        return new InvalidationTracker(this, "ai", "chat_session", "message");
    }

    @Override
    public void clearAllTables() {
        // Fails on the main thread unless main-thread queries were allowed when the database was
        // built.
        super.assertNotMainThread();
        final SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            // If any DELETE throws, setTransactionSuccessful is never reached and endTransaction
            // rolls all three back, so the tables are emptied together or not at all.
            super.beginTransaction();
            db.execSQL("DELETE FROM `ai`");
            db.execSQL("DELETE FROM `chat_session`");
            db.execSQL("DELETE FROM `message`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public TreeNode getAiDao() {
        // Double-checked locking: the first test skips the lock once the DAO exists; the second,
        // inside the lock, stops two threads from each building one.
        if (aiDao == null) {
            synchronized (this) {
                if (aiDao == null) {
                    // AiDaoImpl is handed out as the TreeNode that getAiDao returns.
                    aiDao = new AiDaoImpl(this);
                }
            }
        }
        return aiDao;
    }

    @Override
    public TreeIndex getChatSessionDao() {
        // Same lazy pattern as getAiDao, locking on this database.
        if (chatSessionDao == null) {
            synchronized (this) {
                if (chatSessionDao == null) {
                    chatSessionDao = new ChatSessionDaoImpl(this);
                }
            }
        }
        return chatSessionDao;
    }

    @Override
    public TreeBatch getMessageDao() {
        if (messageDao == null) {
            synchronized (this) {
                if (messageDao == null) {
                    messageDao = new MessageDaoImpl(this);
                }
            }
        }
        return messageDao;
    }
}
