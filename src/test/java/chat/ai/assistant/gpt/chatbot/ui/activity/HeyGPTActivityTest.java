/*
 * Checks the screen opened by an assist intent. Without premium it finishes at once and starts
 * UpgradeActivity, tagged with the screen's source string. With premium and a chosen assistant it
 * stays open and shows that assistant's chat. Each test starts from an emptied database.
 */
package chat.ai.assistant.gpt.chatbot.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.TestSupport;
import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeyGPTActivityTest {

    @Before
    public void freshInstall() throws Exception {
        TestSupport.resetDatabase();
    }

    private static Intent assist() {
        return new Intent(Intent.ACTION_ASSIST);
    }

    @Test
    public void withoutPremiumOpensThePaywall() {
        Application app = RuntimeEnvironment.getApplication();
        // By the time setup() returns, the redirect has already happened.
        HeyGPTActivity hey = Robolectric.buildActivity(HeyGPTActivity.class, assist()).setup().get();

        assertTrue(hey.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(app.getString(R.string.upgrade_source_hey_gpt_activity), next.getStringExtra("source"));
    }

    @Test
    public void withPremiumShowsTheChatWithTheHeyGptAssistant() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The first launch seeds the demo assistants, so one of them can be found by its name
        // resource.
        TestSupport.launch();
        AiAssistant translator = TestSupport.assistants().stream()
                .filter(ai -> ai.name.equals(app.getString(R.string.user_demo_chatbot_2_name))).findFirst().get();
        // The premium flag and the chosen assistant are set after seeding and before
        // HeyGPTActivity is built, so it reads them on create.
        AppUtils.setPremium(app, true);
        AppUtils.setHeyGptAssistantId(app, translator.id);

        // follow runs the looper long enough for the chat to load. With nothing new started, it
        // returns this same activity.
        HeyGPTActivity hey = (HeyGPTActivity) TestSupport.follow(Robolectric.buildActivity(HeyGPTActivity.class, assist()).setup().get());

        assertTrue(!hey.isFinishing() && hey.chatFragment.isResumed());
        // Passes if the assistant's name appears anywhere in the visible text.
        assertTrue(TestSupport.texts(hey.getWindow().getDecorView()).contains(translator.name));
    }
}
