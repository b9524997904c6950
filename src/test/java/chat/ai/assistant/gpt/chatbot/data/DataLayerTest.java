/*
 * Tests the three DAOs directly against the app's singleton database. setUp empties every table
 * before each test. Each test inserts rows with chosen times, flags and owners. It then checks the
 * read order, the joined fields and the counts as rows are updated and deleted.
 */
package chat.ai.assistant.gpt.chatbot.data;

import static chat.ai.assistant.gpt.chatbot.TestSupport.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import chat.ai.assistant.gpt.chatbot.AppDatabase;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeBatch;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeIndex;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeNode;
import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.data.model.ChatMessage;
import chat.ai.assistant.gpt.chatbot.data.model.ChatSession;
import chat.ai.assistant.gpt.chatbot.data.model.ChatSummary;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The three tables through AppDatabase and its DAOs, as the screens use them. Room refuses queries
 * on the main thread, so every call runs on AppDatabase.databaseExecutor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataLayerTest {
    /**
     * The shared singleton is not reopened between tests; setUp clears its tables instead.
     */
    private AppDatabase db;

    /**
     * Every text field is derived from the name ("instructions x", "pic_x", "key_x"), so a read
     * can be checked against its name. Both times equal the time argument.
     */
    private static AiAssistant ai(String name, String creator, long time) {
        return new AiAssistant(name, "instructions " + name, "about " + name, "pic_" + name, -1.0,
                creator, 0, false, "", "", time, time, "key_" + name);
    }

    @Before
    public void setUp() throws Exception {
        db = AppDatabase.getDatabase(RuntimeEnvironment.getApplication());
        // The clear has to run off the main thread. The lambda returns null only so that it fits
        // Callable.
        db(() -> { db.clearAllTables(); return null; });
    }

    @Test
    public void assistantsAreStoredReadUpdatedAndDeleted() throws Exception {
        TreeNode dao = db.getAiDao();
        AiAssistant builtIn = ai("builtIn", "0", 100);
        builtIn.id = db(() -> dao.insert(builtIn));
        AiAssistant mine = ai("mine", "1", 200);
        mine.id = db(() -> dao.insert(mine));
        db(() -> dao.insert(ai("other", "1", 300)));

        // Newest first: times 300, 200 and 100 give other, mine, builtIn.
        List<AiAssistant> all = db(dao::getAll);
        assertEquals(Arrays.asList("other", "mine", "builtIn"),
                Arrays.asList(all.get(0).name, all.get(1).name, all.get(2).name));
        AiAssistant read = db(() -> dao.getById(mine.id));
        assertEquals(mine.id, read.id);
        assertEquals("key_mine", read.key);
        assertEquals("instructions mine", read.systemMessage);
        assertEquals("about mine", read.desc);
        assertEquals("pic_mine", read.profilePic);
        assertEquals("1", read.creator);
        // Only user-created assistants count toward the free limit.
        assertEquals(2, (int) db(dao::size));

        read.name = "renamed";
        read.timeUpdated = 250;
        db(() -> { dao.update(read); return null; });
        assertEquals("renamed", db(() -> dao.getById(mine.id)).name);
        assertEquals(250, db(() -> dao.getById(mine.id)).timeUpdated);

        db(() -> { dao.delete(read); return null; });
        assertNull(db(() -> dao.getById(mine.id)));
        // After deleting mine, size() drops to 1 (other). getAll still lists both other and
        // builtIn, hence the 2 below.
        assertEquals(1, (int) db(dao::size));
        assertEquals(2, db(dao::getAll).size());
    }

    @Test
    public void chatListJoinsAssistantsPinnedFirstAndHomeShowsFour() throws Exception {
        TreeNode ais = db.getAiDao();
        TreeIndex dao = db.getChatSessionDao();
        AiAssistant a = ai("a", "1", 1);
        a.id = db(() -> ais.insert(a));
        AiAssistant b = ai("b", "1", 2);
        b.id = db(() -> ais.insert(b));
        // Session row ids, kept in insertion order.
        long[] ids = new long[6];
        for (int i = 0; i < 6; i++) {
            // Sessions 1 and 4 are pinned; session i was updated at time 10 * i.
            ChatSession s = new ChatSession(i % 2 == 0 ? a.id : b.id, "t" + i, "last" + i, "",
                    i == 1 || i == 4, "", "", 10 * i);
            ids[i] = db(() -> dao.insert(s));
        }
        // A session whose assistant is gone is left out of the list.
        db(() -> dao.insert(new ChatSession(999, "orphan", "", "", true, "", "", 1000)));

        List<ChatSummary> list = db(dao::getAll);
        assertEquals(6, list.size());
        // Pinned rows come first, newest first within each group. Pinned: 4 (time 40), 1 (10).
        // Then unpinned: 5 (50), 3 (30), 2 (20), 0 (0). The orphan, even though pinned and at time
        // 1000, is dropped, which is why the list has 6 rows and not 7.
        long[] expected = {ids[4], ids[1], ids[5], ids[3], ids[2], ids[0]};
        for (int i = 0; i < 6; i++) {
            assertEquals(expected[i], list.get(i).sessionID);
        }
        ChatSummary first = list.get(0);
        assertTrue(first.pinned);
        assertEquals("t4", first.title);
        assertEquals("last4", first.lastMessage);
        assertEquals(40, first.timeUpdated);
        assertEquals(a.id, first.aiID);
        assertEquals("a", first.aiName);
        assertEquals("pic_a", first.aiProfilePic);
        // getRecent is the first four of that order (4, 1, 5, 3), so the last of them is ids[3].
        List<ChatSummary> recent = db(dao::getRecent);
        assertEquals(4, recent.size());
        assertEquals(ids[3], recent.get(3).sessionID);

        ChatSession s2 = db(() -> dao.getById(ids[2]));
        assertEquals(a.id, s2.sessionAiId);
        assertEquals("t2", s2.title);
        s2.draftMessage = "draft";
        s2.pinned = true;
        db(() -> { dao.update(s2); return null; });
        assertEquals("draft", db(() -> dao.getById(ids[2])).draftMessage);
        // Pinning session 2 (time 20) places it between 4 (40) and 1 (10), making it the second
        // row.
        assertEquals(ids[2], db(dao::getAll).get(1).sessionID);
        assertEquals(b.id, db(() -> dao.getAnyByAiId(b.id)).sessionAiId);
        // Assistant a owns sessions 0, 2 and 4.
        assertEquals(3, (int) db(() -> dao.countByAiId(a.id)));

        db(() -> { dao.delete(s2); return null; });
        assertNull(db(() -> dao.getById(ids[2])));
        db(() -> { dao.deleteByAiId(b.id); return null; });
        assertNull(db(() -> dao.getAnyByAiId(b.id)));
        // After removing session 2 and b's sessions 1, 3 and 5, only sessions 0 and 4 remain.
        assertEquals(2, db(dao::getAll).size());
    }

    @Test
    public void messagesOfASessionAreStoredReadAndDeleted() throws Exception {
        TreeBatch dao = db.getMessageDao();
        // The arguments used below are role, content, a time, session 7 and assistant 3.
        ChatMessage hello = new ChatMessage("user", "hello", 1, 7, 3);
        hello.msgID = db(() -> dao.insert(hello));
        ChatMessage reply = new ChatMessage("assistant", "hi", 2, 7, 3);
        ChatMessage later = new ChatMessage("user", "bye", 3, 7, 3);
        db(() -> { dao.insertAll(reply, later, new ChatMessage("user", "x", 4, 8, 3),
                new ChatMessage("user", "y", 5, 9, 4)); return null; });

        List<ChatMessage> session = db(() -> dao.getBySessionId(7));
        // Only session 7's messages, newest first by time: 3 "bye", 2 "hi", 1 "hello".
        assertEquals(Arrays.asList("bye", "hi", "hello"),
                Arrays.asList(session.get(0).content, session.get(1).content, session.get(2).content));
        assertEquals("assistant", session.get(1).role);
        assertEquals(hello.msgID, session.get(2).msgID);
        // Assistant 3 has the three messages in session 7 plus "x" in session 8. "y" belongs to
        // assistant 4.
        assertEquals(4, (int) db(() -> dao.countByAiId(3)));

        // delete returns the number of rows removed: 1 the first time, 0 once the row is already
        // gone.
        assertEquals(1, (int) db(() -> dao.delete(hello)));
        assertEquals(0, (int) db(() -> dao.delete(hello)));
        // Removes "bye", the newest row, leaving only "hi" in session 7.
        db(() -> { dao.delete(Arrays.asList(session.get(0))); return null; });
        assertEquals(Arrays.asList("hi"), Arrays.asList(db(() -> dao.getBySessionId(7)).get(0).content));
        assertEquals(1, db(() -> dao.getBySessionId(7)).size());

        db(() -> { dao.deleteBySessionId(7); return null; });
        assertTrue(db(() -> dao.getBySessionId(7)).isEmpty());
        // Only "x" in session 8 is left for assistant 3.
        assertEquals(1, (int) db(() -> dao.countByAiId(3)));
        db(() -> { dao.deleteByAiId(3); return null; });
        assertEquals(0, (int) db(() -> dao.countByAiId(3)));
        // Session 9's message belongs to assistant 4, so it survives deleteByAiId(3).
        assertEquals(1, db(() -> dao.getBySessionId(9)).size());
    }
}
