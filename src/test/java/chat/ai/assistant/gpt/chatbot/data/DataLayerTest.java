package chat.ai.assistant.gpt.chatbot.data;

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
import java.util.concurrent.Callable;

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
    private AppDatabase db;

    private static <T> T run(Callable<T> call) throws Exception {
        return AppDatabase.databaseExecutor.submit(call).get();
    }

    private static AiAssistant ai(String name, String creator, long time) {
        return new AiAssistant(name, "instructions " + name, "about " + name, "pic_" + name, -1.0,
                creator, 0, false, "", "", time, time, "key_" + name);
    }

    @Before
    public void setUp() throws Exception {
        db = AppDatabase.getDatabase(RuntimeEnvironment.getApplication());
        run(() -> { db.clearAllTables(); return null; });
    }

    @Test
    public void assistantsAreStoredReadUpdatedAndDeleted() throws Exception {
        TreeNode dao = db.getFirstDao();
        AiAssistant builtIn = ai("builtIn", "0", 100);
        builtIn.id = run(() -> dao.getParentId(builtIn));
        AiAssistant mine = ai("mine", "1", 200);
        mine.id = run(() -> dao.getParentId(mine));
        run(() -> dao.getParentId(ai("other", "1", 300)));

        List<AiAssistant> all = run(dao::getChildren);
        assertEquals(Arrays.asList("other", "mine", "builtIn"),
                Arrays.asList(all.get(0).name, all.get(1).name, all.get(2).name));
        AiAssistant read = run(() -> dao.getNodeById(mine.id));
        assertEquals(mine.id, read.id);
        assertEquals("key_mine", read.key);
        assertEquals("instructions mine", read.systemMessage);
        assertEquals("about mine", read.desc);
        assertEquals("pic_mine", read.profilePic);
        assertEquals("1", read.creator);
        // Only user-created assistants count toward the free limit.
        assertEquals(2, (int) run(dao::size));

        read.name = "renamed";
        read.timeUpdated = 250;
        run(() -> { dao.removeChild(read); return null; });
        assertEquals("renamed", run(() -> dao.getNodeById(mine.id)).name);
        assertEquals(250, run(() -> dao.getNodeById(mine.id)).timeUpdated);

        run(() -> { dao.addChild(read); return null; });
        assertNull(run(() -> dao.getNodeById(mine.id)));
        assertEquals(1, (int) run(dao::size));
        assertEquals(2, run(dao::getChildren).size());
    }

    @Test
    public void chatListJoinsAssistantsPinnedFirstAndHomeShowsFour() throws Exception {
        TreeNode ais = db.getFirstDao();
        TreeIndex dao = db.getSecondDao();
        AiAssistant a = ai("a", "1", 1);
        a.id = run(() -> ais.getParentId(a));
        AiAssistant b = ai("b", "1", 2);
        b.id = run(() -> ais.getParentId(b));
        long[] ids = new long[6];
        for (int i = 0; i < 6; i++) {
            // Sessions 1 and 4 are pinned; session i was updated at time 10 * i.
            ChatSession s = new ChatSession(i % 2 == 0 ? a.id : b.id, "t" + i, "last" + i, "",
                    i == 1 || i == 4, "", "", 10 * i);
            ids[i] = run(() -> dao.keyOf(s));
        }
        // A session whose assistant is gone is left out of the list.
        run(() -> dao.keyOf(new ChatSession(999, "orphan", "", "", true, "", "", 1000)));

        List<ChatSummary> list = run(dao::listAll);
        assertEquals(6, list.size());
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
        List<ChatSummary> recent = run(dao::all);
        assertEquals(4, recent.size());
        assertEquals(ids[3], recent.get(3).sessionID);

        ChatSession s2 = run(() -> dao.getByKey(ids[2]));
        assertEquals(a.id, s2.sessionAiId);
        assertEquals("t2", s2.title);
        s2.draftMessage = "draft";
        s2.pinned = true;
        run(() -> { dao.detach(s2); return null; });
        assertEquals("draft", run(() -> dao.getByKey(ids[2])).draftMessage);
        assertEquals(ids[2], run(dao::listAll).get(1).sessionID);
        assertEquals(b.id, run(() -> dao.lookup(b.id)).sessionAiId);
        assertEquals(3, (int) run(() -> dao.indexOfKey(a.id)));

        run(() -> { dao.attachTo(s2); return null; });
        assertNull(run(() -> dao.getByKey(ids[2])));
        run(() -> { dao.setKey(b.id); return null; });
        assertNull(run(() -> dao.lookup(b.id)));
        assertEquals(2, run(dao::listAll).size());
    }

    @Test
    public void messagesOfASessionAreStoredReadAndDeleted() throws Exception {
        TreeBatch dao = db.getThirdDao();
        ChatMessage hello = new ChatMessage("user", "hello", 1, 7, 3);
        hello.msgID = run(() -> dao.idOf(hello));
        ChatMessage reply = new ChatMessage("assistant", "hi", 2, 7, 3);
        ChatMessage later = new ChatMessage("user", "bye", 3, 7, 3);
        run(() -> { dao.addAll(reply, later, new ChatMessage("user", "x", 4, 8, 3),
                new ChatMessage("user", "y", 5, 9, 4)); return null; });

        List<ChatMessage> session = run(() -> dao.collectFrom(7));
        assertEquals(Arrays.asList("bye", "hi", "hello"),
                Arrays.asList(session.get(0).content, session.get(1).content, session.get(2).content));
        assertEquals("assistant", session.get(1).role);
        assertEquals(hello.msgID, session.get(2).msgID);
        assertEquals(4, (int) run(() -> dao.countOf(3)));

        assertEquals(1, (int) run(() -> dao.rankOf(hello)));
        assertEquals(0, (int) run(() -> dao.rankOf(hello)));
        run(() -> { dao.replaceAll(Arrays.asList(session.get(0))); return null; });
        assertEquals(Arrays.asList("hi"), Arrays.asList(run(() -> dao.collectFrom(7)).get(0).content));
        assertEquals(1, run(() -> dao.collectFrom(7)).size());

        run(() -> { dao.removeByKey(7); return null; });
        assertTrue(run(() -> dao.collectFrom(7)).isEmpty());
        assertEquals(1, (int) run(() -> dao.countOf(3)));
        run(() -> { dao.reset(3); return null; });
        assertEquals(0, (int) run(() -> dao.countOf(3)));
        assertEquals(1, run(() -> dao.collectFrom(9)).size());
    }
}
