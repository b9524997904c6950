/*
 * Drives two launches from the launcher intent. The first launch, on an empty database, passes
 * through UpgradeActivity to MainActivity and seeds four assistants and four chats. A later launch
 * finishes UpgradeActivity at once and goes straight to MainActivity without seeding more.
 */
package chat.ai.assistant.gpt.chatbot.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static chat.ai.assistant.gpt.chatbot.TestSupport.app;
import static chat.ai.assistant.gpt.chatbot.TestSupport.database;
import static chat.ai.assistant.gpt.chatbot.TestSupport.db;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import chat.ai.assistant.gpt.chatbot.TestSupport;
import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.data.model.ChatSummary;
import chat.ai.assistant.gpt.chatbot.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void freshInstall() throws Exception {
        TestSupport.resetDatabase();
    }

    @Test
    public void firstLaunchSeedsFourAssistantsAndOpensMain() throws Exception {
        // launch follows the started activities through about 4 s of fake clock.
        Activity screen = TestSupport.launch();

        assertTrue(screen instanceof MainActivity);
        List<AiAssistant> all = TestSupport.assistants();
        assertEquals(4, all.size());
        // Exactly one seeded assistant has id 1 and creator "0".
        assertEquals(1, all.stream().filter(ai -> ai.id == 1 && "0".equals(ai.creator)).count());
        List<ChatSummary> chats = db(() -> database().getChatSessionDao().getAll());
        assertEquals(4, chats.size());
        // In list order the first chat is pinned, belongs to assistant 1 and holds two stored
        // messages.
        assertTrue(chats.get(0).pinned && chats.get(0).aiID == 1);
        assertEquals(2, (int) db(() -> database().getMessageDao().getBySessionId(chats.get(0).sessionID).size()));
        // Remote Config defaults were read: they ask for the first-open paywall, but no plan loaded.
        assertTrue(AppUtils.isFirstOpenUpgrade(app()));
    }

    @Test
    public void laterLaunchGoesStraightToMain() throws Exception {
        TestSupport.launch();

        // The data from the first launch persists, so this second UpgradeActivity sees a returning
        // user.
        UpgradeActivity again = Robolectric.buildActivity(UpgradeActivity.class, TestSupport.launcherIntent()).setup().get();

        assertTrue(again.isFinishing());
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Still four, so nothing was seeded a second time.
        assertEquals(4, TestSupport.assistants().size());
    }
}
