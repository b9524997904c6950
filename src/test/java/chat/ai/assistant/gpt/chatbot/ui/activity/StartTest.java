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
