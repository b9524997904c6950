/*
 * Selects each bottom-navigation item on a freshly set-up MainActivity. Each time it checks that
 * the container then holds that tab's fragment, resumed and visible, and it ends back on home.
 */
package chat.ai.assistant.gpt.chatbot.ui.activity;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.ui.fragment.AiCollectionFragment;
import chat.ai.assistant.gpt.chatbot.ui.fragment.ChatsFragment;
import chat.ai.assistant.gpt.chatbot.ui.fragment.HomeFragment;
import chat.ai.assistant.gpt.chatbot.ui.fragment.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void bottomNavigationShowsEachTab() {
        // Right after setup() the home tab is expected.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(main) instanceof HomeFragment);

        main.bottomNav.setSelectedItemId(R.id.navigation_chats);
        assertTrue(shown(main) instanceof ChatsFragment);
        main.bottomNav.setSelectedItemId(R.id.navigation_ai);
        assertTrue(shown(main) instanceof AiCollectionFragment);
        main.bottomNav.setSelectedItemId(R.id.navigation_settings);
        assertTrue(shown(main) instanceof SettingsFragment);
        main.bottomNav.setSelectedItemId(R.id.navigation_home);
        assertTrue(shown(main) instanceof HomeFragment);
    }

    private static Fragment shown(MainActivity main) {
        // Runs the pending main-looper tasks, so the fragment switch has finished before the
        // lookup.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // A missing fragment or view here fails with a NullPointerException rather than an
        // assertion message.
        assertTrue(fragment.isResumed() && fragment.getView().isShown());
        return fragment;
    }
}
