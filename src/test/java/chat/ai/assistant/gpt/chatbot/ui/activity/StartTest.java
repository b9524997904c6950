package chat.ai.assistant.gpt.chatbot.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import chat.ai.assistant.gpt.chatbot.AppDatabase;
import chat.ai.assistant.gpt.chatbot.StartRun;
import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.data.model.ChatSummary;
import chat.ai.assistant.gpt.chatbot.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void freshInstall() throws Exception {
        StartRun.freshInstall();
    }

    static List<AiAssistant> assistants() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return AppDatabase.databaseExecutor.submit(() -> AppDatabase.getDatabase(app).getFirstDao().getChildren()).get();
    }

    @Test
    public void firstLaunchSeedsFourAssistantsAndOpensMain() throws Exception {
        Activity screen = StartRun.launch();

        assertTrue(screen instanceof MainActivity);
        List<AiAssistant> all = assistants();
        assertEquals(4, all.size());
        assertEquals(1, all.stream().filter(ai -> ai.id == 1 && "0".equals(ai.creator)).count());
        Application app = RuntimeEnvironment.getApplication();
        AppDatabase db = AppDatabase.getDatabase(app);
        List<ChatSummary> chats = AppDatabase.databaseExecutor.submit(() -> db.getSecondDao().listAll()).get();
        assertEquals(4, chats.size());
        assertTrue(chats.get(0).pinned && chats.get(0).aiID == 1);
        assertEquals(2, (int) AppDatabase.databaseExecutor.submit(() -> db.getThirdDao().collectFrom(chats.get(0).sessionID).size()).get());
        // Remote Config defaults were read: they ask for the first-open paywall, but no plan loaded.
        assertTrue(AppUtils.isAdReady(app));
    }

    @Test
    public void laterLaunchGoesStraightToMain() throws Exception {
        StartRun.launch();

        UpgradeActivity again = Robolectric.buildActivity(UpgradeActivity.class, StartRun.launcherIntent()).setup().get();

        assertTrue(again.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, assistants().size());
    }
}
