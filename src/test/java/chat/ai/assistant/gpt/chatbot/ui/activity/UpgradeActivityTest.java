/*
 * Opens the paywall from the launcher intent on an emptied database. With no plan loaded, the
 * upgrade button stays disabled. Closing the paywall starts MainActivity and leaves the premium
 * flag unset.
 */
package chat.ai.assistant.gpt.chatbot.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.TestSupport;
import chat.ai.assistant.gpt.chatbot.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

    @Before
    public void freshInstall() throws Exception {
        TestSupport.resetDatabase();
    }

    @Test
    public void paywallWithoutBillingStaysUnpaidAndClosesToMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UpgradeActivity paywall = Robolectric.buildActivity(UpgradeActivity.class, TestSupport.launcherIntent()).setup().get();
        // Advances the fake clock 500 ms so delayed setup work on the main thread gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertFalse(paywall.upgradeButton.isEnabled());

        // Taps the close icon through its click handler.
        paywall.findViewById(R.id.ivClose).performClick();

        assertTrue(paywall.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Closing the paywall must not grant premium.
        assertFalse(AppUtils.isPremium(app));
    }
}
