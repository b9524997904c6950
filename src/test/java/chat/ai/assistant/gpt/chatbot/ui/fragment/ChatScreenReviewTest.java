package chat.ai.assistant.gpt.chatbot.ui.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import chat.ai.assistant.gpt.chatbot.AppDatabase;
import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.data.model.ChatSummary;
import chat.ai.assistant.gpt.chatbot.ui.activity.ChatSessionActivity;
import chat.ai.assistant.gpt.chatbot.utils.AppUtils;
import chat.server.ChatServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * A new chat left with a draft and then sent from stays one conversation in the Chats list, and
 * the sent draft is no longer kept as the draft.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenReviewTest {

    private ChatServer server;

    @Before
    public void setUp() throws Exception {
        resetDatabase();
        server = ChatServer.start(0);
        AppUtils.setServerUrl(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        resetDatabase();
    }

    @Test
    public void draftOfANewChatThenSentStaysOneConversation() throws Exception {
        long aiId = db(() -> AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).getFirstDao().getParentId(
                new AiAssistant("Helper", "Be brief.", "Answers questions", "", 0.7, "1", 0, false, "", "", 1L, 1L, "helper")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatSessionActivity.class)
                .putExtra("source", RuntimeEnvironment.getApplication().getString(R.string.source_new_chat))
                .putExtra("aiID", aiId);
        ActivityController<ChatSessionActivity> controller = Robolectric.buildActivity(ChatSessionActivity.class, intent).setup();
        waitFor(() -> chatFragment(controller) != null && chatFragment(controller).getView() != null);
        ChatFragment fragment = chatFragment(controller);

        ((EditText) fragment.getView().findViewById(R.id.etInput)).setText("half a thought");
        controller.pause();
        waitFor(() -> chats().size() == 1);
        controller.resume();
        fragment.getView().findViewById(R.id.btnSend).performClick();
        waitFor(() -> fragment.adapter.getItemCount() == 2 && !fragment.isRetry
                && db(() -> AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).getThirdDao()
                        .collectFrom(fragment.chatSession.sessionID)).size() == 2);
        controller.pause();
        waitFor(() -> chats().get(0).draftMessage.isEmpty());

        assertEquals(1, chats().size());
        controller.stop().destroy();
    }

    private static List<ChatSummary> chats() throws Exception {
        return db(() -> AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).getSecondDao().listAll());
    }

    private static ChatFragment chatFragment(ActivityController<ChatSessionActivity> controller) {
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof ChatFragment) {
                return (ChatFragment) f;
            }
        }
        return null;
    }

    private static <T> T db(Callable<T> query) throws Exception {
        return AppDatabase.databaseExecutor.submit(query).get();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }

    private static void resetDatabase() throws Exception {
        Field f = AppDatabase.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        AppDatabase db = (AppDatabase) f.get(null);
        if (db != null) {
            AppDatabase.databaseExecutor.submit(() -> db.close()).get();
        }
        f.set(null, null);
    }
}
