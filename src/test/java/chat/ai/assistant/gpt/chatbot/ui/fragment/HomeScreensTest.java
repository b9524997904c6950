/*
 * Drives MainActivity's tabs and the sheets they open, as a user would, under Robolectric. Each
 * test starts from an empty database, inserts assistants and sessions through TestSupport, opens
 * the activity with mainActivity and switches tabs with showTab, then checks list rows, the
 * intents that clicks start, dialogs and the values stored in AppUtils. tearDown closes every
 * screen before resetting the database. Helpers count the observers on LiveDataHolder's data by
 * reflection and reach the voice settings fragment nested inside the Settings tab.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

import static chat.ai.assistant.gpt.chatbot.TestSupport.app;
import static chat.ai.assistant.gpt.chatbot.TestSupport.closeScreens;
import static chat.ai.assistant.gpt.chatbot.TestSupport.current;
import static chat.ai.assistant.gpt.chatbot.TestSupport.fragment;
import static chat.ai.assistant.gpt.chatbot.TestSupport.insertAssistant;
import static chat.ai.assistant.gpt.chatbot.TestSupport.insertSession;
import static chat.ai.assistant.gpt.chatbot.TestSupport.mainActivity;
import static chat.ai.assistant.gpt.chatbot.TestSupport.resetDatabase;
import static chat.ai.assistant.gpt.chatbot.TestSupport.rowAt;
import static chat.ai.assistant.gpt.chatbot.TestSupport.settle;
import static chat.ai.assistant.gpt.chatbot.TestSupport.showTab;
import static chat.ai.assistant.gpt.chatbot.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.arch.core.internal.SafeIterableMap;
import androidx.lifecycle.LiveData;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import chat.ai.assistant.gpt.chatbot.LiveDataHolder;
import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.ui.activity.AIManagerActivity;
import chat.ai.assistant.gpt.chatbot.ui.activity.ChatSessionActivity;
import chat.ai.assistant.gpt.chatbot.ui.activity.MainActivity;
import chat.ai.assistant.gpt.chatbot.ui.activity.ScanActivity;
import chat.ai.assistant.gpt.chatbot.ui.activity.UpgradeActivity;
import chat.ai.assistant.gpt.chatbot.utils.AppUtils;
import chat.ai.assistant.gpt.chatbot.utils.PictureFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Home, Chats, Settings, the HeyGPT setup sheet and the message options sheet as a user drives
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    @Before
    public void freshDatabase() throws Exception {
        resetDatabase();
    }

    @After
    public void tearDown() throws Exception {
        // Screens are closed before the reset so their observers and background work stop first.
        closeScreens();
        resetDatabase();
    }

    @Test
    public void homeListsTheFourRecentChatsAndItsButtonsOpenTheirScreens() throws Exception {
        AiAssistant ai = insertAssistant("Helper", "1");
        // Five sessions with a last argument from 100 to 500; the list orders them by it
        // descending, so "Chat 5" comes first and "Chat 1" falls off the four-row list.
        for (int i = 1; i <= 5; i++) {
            insertSession(ai.id, "Chat " + i, false, 100 * i);
        }
        MainActivity activity = mainActivity();
        RecyclerView recent = activity.findViewById(R.id.rvRecentChatsHome);
        waitFor(() -> recent.getAdapter().getItemCount() == 4);
        assertEquals("Chat 5", ((TextView) rowAt(recent, 0).findViewById(R.id.tvName)).getText().toString());
        assertEquals("Chat 2", ((TextView) rowAt(recent, 3).findViewById(R.id.tvName)).getText().toString());

        activity.findViewById(R.id.layoutNewChat).performClick();
        // getNextStartedActivity removes the intent it returns, so each assertion sees only the
        // intent its own click started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatSessionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(app().getString(R.string.source_new_chat), next.getStringExtra("source"));

        activity.findViewById(R.id.layoutNewChatbot).performClick();
        assertEquals(AIManagerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.layoutPrivateChat).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatSessionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(app().getString(R.string.source_private_chat), next.getStringExtra("source"));

        activity.findViewById(R.id.layoutScan).performClick();
        assertEquals(ScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A free user's quick-summon card and upgrade card both lead to the paywall.
        activity.findViewById(R.id.cardQuickSummon).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(app().getString(R.string.upgrade_source_quick_summon), next.getStringExtra("source"));
        activity.findViewById(R.id.upgradeCard).performClick();
        assertEquals(app().getString(R.string.upgrade_source_home_upgrade_card),
                shadowOf(activity).getNextStartedActivity().getStringExtra("source"));
        // A premium user's quick-summon card opens the HeyGPT setup sheet instead.
        activity.hasPurchase = true;
        activity.findViewById(R.id.cardQuickSummon).performClick();
        // settle lets the sheet's fragment transaction commit before it is looked up.
        settle();
        assertNotNull(fragment(activity, HeyGptSetupSheet.class));

        // Tapping a recent chat opens that conversation.
        rowAt(recent, 0).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatSessionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ai.id, next.getLongExtra("aiID", -1));

        activity.findViewById(R.id.layoutRecentChatsHeadline).performClick();
        // The headline switches to the Chats tab, not to a new activity.
        waitFor(() -> current(activity) instanceof ChatsFragment);
    }

    @Test
    public void chatsListsPinnedChatsFirstAndOpensOne() throws Exception {
        AiAssistant ai = insertAssistant("Helper", "1");
        // The third argument pins a session: "Old pinned" has the lowest value of the three yet is
        // listed first.
        insertSession(ai.id, "Old pinned", true, 100);
        long newest = insertSession(ai.id, "Newest", false, 300);
        insertSession(ai.id, "", false, 200);
        MainActivity activity = mainActivity();
        showTab(activity, R.id.navigation_chats, ChatsFragment.class);
        RecyclerView chats = activity.findViewById(R.id.rvChats);
        waitFor(() -> chats.getAdapter().getItemCount() == 3);

        // The empty-state text stays hidden while any chat exists.
        assertEquals(View.GONE, activity.findViewById(R.id.tvNoChats).getVisibility());
        assertEquals("Old pinned", ((TextView) rowAt(chats, 0).findViewById(R.id.tvName)).getText().toString());
        assertEquals(View.VISIBLE, rowAt(chats, 0).findViewById(R.id.ivPinned).getVisibility());
        assertEquals("Newest", ((TextView) rowAt(chats, 1).findViewById(R.id.tvName)).getText().toString());
        // A conversation without a title shows its assistant's name.
        assertEquals("Helper", ((TextView) rowAt(chats, 2).findViewById(R.id.tvName)).getText().toString());

        rowAt(chats, 1).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatSessionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(newest, next.getLongExtra("sessionID", -1));
        assertEquals(ai.id, next.getLongExtra("aiID", -1));
    }

    @Test
    public void chatsWithoutConversationsShowsItsEmptyState() throws Exception {
        MainActivity activity = mainActivity();
        showTab(activity, R.id.navigation_chats, ChatsFragment.class);
        waitFor(() -> activity.findViewById(R.id.tvNoChats).getVisibility() == View.VISIBLE);
    }

    @Test
    public void renamingTheUserShowsTheNewName() throws Exception {
        MainActivity activity = mainActivity();
        SettingsFragment settings = showTab(activity, R.id.navigation_settings, SettingsFragment.class);

        settings.getView().findViewById(R.id.cardUserProfileCard).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etDialogInput)).setText("  Ada  ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals("Ada", AppUtils.getUserName(activity));
        assertEquals("Ada", ((TextView) settings.getView().findViewById(R.id.tvName)).getText().toString());
        // The prompt under the profile hides once a name is set.
        assertEquals(View.GONE, settings.getView().findViewById(R.id.tvUserProfilePrompts).getVisibility());
    }

    @Test
    public void aPickedProfilePictureReplacesTheOldOne() throws Exception {
        // An old picture file is written and its name stored, so the test can check that it is
        // removed.
        File old = PictureFiles.getProfilePicFile("old.png", app());
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[]{1, 2, 3});
        AppUtils.saveProfilePicName(app(), "old.png");
        File picked = new File(app().getCacheDir(), "picked.png");
        Files.write(picked.toPath(), new byte[]{4, 5, 6});
        MainActivity activity = mainActivity();
        SettingsFragment settings = showTab(activity, R.id.navigation_settings, SettingsFragment.class);

        settings.getView().findViewById(R.id.ivUserProfilePic).performClick();
        // The click starts a picker for a result, and receiveResult hands back the picked file's
        // URI as if the user chose it.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        settle();

        String name = AppUtils.getProfilePicName(app());
        // The picked picture is stored under a new name with the picked bytes, and the old file is
        // deleted.
        assertNotEquals("old.png", name);
        assertArrayEquals(new byte[]{4, 5, 6}, Files.readAllBytes(PictureFiles.getProfilePicFile(name, app()).toPath()));
        assertFalse(old.exists());
    }

    @Test
    public void choosingAVoiceChatLanguageStoresItAndShowsIt() throws Exception {
        MainActivity activity = mainActivity();
        SettingsPreferencesFragment settings = voiceSettings(activity);
        Preference language = settings.findPreference(app().getString(R.string.key_voice_chat_language));

        language.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int french = -1;
        // Rows show each language's display name in the default locale, so French is found by that
        // text.
        String name = Locale.forLanguageTag("fr-FR").getDisplayName();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i).toString())) {
                french = i;
            }
        }
        // A position above 0 shows that French is a real entry further down, not the first one.
        assertTrue(french > 0);
        shadowOf(list).performItemClick(french);
        settle();

        assertEquals("fr-FR", AppUtils.getSpeechLanguage(activity));
        // The preference summary shows the display name of the stored tag.
        assertEquals(name, language.getSummary().toString());
    }

    @Test
    public void aVoiceResponseEngineThatFailsIsReleasedSoTheNextTapTriesAgain() throws Exception {
        SettingsPreferencesFragment settings = voiceSettings(mainActivity());
        Preference voice = settings.findPreference(app().getString(R.string.key_voice_response_language));

        voice.performClick();
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // An ERROR result from the engine's init listener stands in for an engine that fails to
        // start.
        shadowOf(first).getOnInitListener().onInit(TextToSpeech.ERROR);
        settle();
        assertEquals(app().getString(R.string.message_error), ShadowToast.getTextOfLatestToast());
        // The failed engine is shut down and released, so a later tap builds a new one.
        assertTrue(shadowOf(first).isShutdown());

        voice.performClick();
        assertNotSame(first, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void theHeyGptSheetStoresItsSwitchAndTheChosenAssistant() throws Exception {
        insertAssistant("First", "1");
        AiAssistant second = insertAssistant("Second", "1");
        // The switch starts off, so one click has to store it as on.
        AppUtils.setAutoVoiceChatEnabled(app(), false);
        MainActivity activity = mainActivity();
        activity.hasPurchase = true;
        activity.findViewById(R.id.cardQuickSummon).performClick();
        settle();
        HeyGptSetupSheet sheet = fragment(activity, HeyGptSetupSheet.class);

        sheet.getView().findViewById(R.id.switchAutoVoiceChat).performClick();
        assertTrue(AppUtils.isAutoVoiceChatEnabled(activity));

        sheet.getView().findViewById(R.id.itemAIHeyGPT).performClick();
        settle();
        AiSelectBottomSheet shown = fragment(activity, AiSelectBottomSheet.class);
        // Rows load asynchronously, so the test waits for the list and both assistants.
        waitFor(() -> shown.recyclerView != null && shown.recyclerView.getAdapter().getItemCount() == 2);
        // Rows are newest first: "Second" was created last.
        rowAt(shown.recyclerView, 0).performClick();
        waitFor(() -> "Second".equals(((TextView) sheet.getView().findViewById(R.id.itemAIHeyGPT)
                .findViewById(R.id.tvName)).getText().toString()));

        // The assistant chosen in the sheet is stored as the HeyGPT assistant.
        assertEquals(second.id, AppUtils.getHeyGptAssistantId(activity));
    }

    @Test
    public void tabsShownAgainKeepOneObserverEachAndTheVoiceSettingsGoWithTheirTab() throws Exception {
        MainActivity activity = mainActivity();
        showAllTabs(activity);
        // The count after a first round of tabs is the baseline; a second round must add no
        // observers.
        int first = observers();
        showAllTabs(activity);
        assertEquals(first, observers());
        // With Home shown last, the voice settings fragment from the Settings tab is no longer
        // attached.
        assertNull(fragment(activity, SettingsPreferencesFragment.class));
    }

    // ---- helpers ----

    private static void showAllTabs(MainActivity activity) throws Exception {
        showTab(activity, R.id.navigation_chats, ChatsFragment.class);
        showTab(activity, R.id.navigation_ai, AiCollectionFragment.class);
        showTab(activity, R.id.navigation_settings, SettingsFragment.class);
        showTab(activity, R.id.navigation_home, HomeFragment.class);
    }

    /** How many observers the holders the tabs watch have in all. */
    private static int observers() throws Exception {
        // mObservers is LiveData's private SafeIterableMap of observers, whose size is the count.
        Field map = LiveData.class.getDeclaredField("mObservers");
        map.setAccessible(true);
        int count = 0;
        // The five holders the tabs observe between them.
        for (LiveData<?> data : new LiveData<?>[]{LiveDataHolder.getChats(), LiveDataHolder.getPurchaseState(),
                LiveDataHolder.getAssistants(), LiveDataHolder.getProfile(), LiveDataHolder.getLanguageSelection()}) {
            count += ((SafeIterableMap<?, ?>) map.get(data)).size();
        }
        return count;
    }

    /** The voice settings the Settings tab holds. */
    private static SettingsPreferencesFragment voiceSettings(MainActivity activity) throws Exception {
        SettingsFragment tab = showTab(activity, R.id.navigation_settings, SettingsFragment.class);
        // The voice settings live in the Settings tab's child fragment manager, in
        // settingsContainer.
        return (SettingsPreferencesFragment) tab.getChildFragmentManager().findFragmentById(R.id.settingsContainer);
    }
}
