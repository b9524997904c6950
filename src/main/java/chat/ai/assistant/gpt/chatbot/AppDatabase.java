/*
 * Lazily builds one Room database for the whole process, named "database" and tied to the
 * application context. Room implements the three abstract accessors returning TreeNode, TreeIndex
 * and TreeBatch. Callers share both the instance and the fixed four-thread executor for database
 * work.
 */
package chat.ai.assistant.gpt.chatbot;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import chat.ai.assistant.gpt.chatbot.data.dao.TreeBatch;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeIndex;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeNode;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AppDatabase extends RoomDatabase {
    public abstract TreeNode getAiDao();
    public abstract TreeIndex getChatSessionDao();
    public abstract TreeBatch getMessageDao();

    /**
     * volatile makes a fully built instance visible to threads that read it outside the lock.
     */
    private static volatile AppDatabase INSTANCE;
    public static final ExecutorService databaseExecutor = Executors.newFixedThreadPool(4);

    public static AppDatabase getDatabase(final Context context) {
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                // The second null check stops two threads that both passed the first check from
                // each building a database.
                if (INSTANCE == null) {
                    // Uses the application context so the singleton never holds on to an Activity
                    // passed in.
                    INSTANCE = Room.databaseBuilder(
                                    context.getApplicationContext(),
                                    AppDatabase.class,
                                    "database")
                            .build();
                }
            }
        }
        return INSTANCE;
    }
}
