/*
 * Drives AIManagerActivity, the MainActivity tabs and ChatSessionActivity by taps and typed text.
 * Each test checks both what the screen shows and the rows that were stored. Every screen opened
 * through track is destroyed in tearDown, and the database is emptied before and after each test,
 * so nothing carries over. Saves run on the database executor, so tests use waitFor or settle
 * before reading, and holdDatabase stands in for a slow device.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

import static chat.ai.assistant.gpt.chatbot.TestSupport.app;
import static chat.ai.assistant.gpt.chatbot.TestSupport.closeScreens;
import static chat.ai.assistant.gpt.chatbot.TestSupport.current;
import static chat.ai.assistant.gpt.chatbot.TestSupport.database;
import static chat.ai.assistant.gpt.chatbot.TestSupport.db;
import static chat.ai.assistant.gpt.chatbot.TestSupport.fragment;
import static chat.ai.assistant.gpt.chatbot.TestSupport.holdDatabase;
import static chat.ai.assistant.gpt.chatbot.TestSupport.insertAssistant;
import static chat.ai.assistant.gpt.chatbot.TestSupport.insertSession;
import static chat.ai.assistant.gpt.chatbot.TestSupport.mainActivity;
import static chat.ai.assistant.gpt.chatbot.TestSupport.resetDatabase;
import static chat.ai.assistant.gpt.chatbot.TestSupport.rowAt;
import static chat.ai.assistant.gpt.chatbot.TestSupport.settle;
import static chat.ai.assistant.gpt.chatbot.TestSupport.showTab;
import static chat.ai.assistant.gpt.chatbot.TestSupport.track;
import static chat.ai.assistant.gpt.chatbot.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.data.model.ChatMessage;
import chat.ai.assistant.gpt.chatbot.data.model.ChatSummary;
import chat.ai.assistant.gpt.chatbot.ui.activity.AIManagerActivity;
import chat.ai.assistant.gpt.chatbot.ui.activity.ChatSessionActivity;
import chat.ai.assistant.gpt.chatbot.ui.activity.MainActivity;
import chat.ai.assistant.gpt.chatbot.ui.activity.UpgradeActivity;
import chat.ai.assistant.gpt.chatbot.utils.AppUtils;
import chat.ai.assistant.gpt.chatbot.utils.PictureFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The assistant screens as a user drives them: create, the free five-assistant limit, edit,
 * delete with counts, the grid and the pin switch of the conversation sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class AssistantScreensTest {

    /**
     * Starts each test from an empty database, whatever ran before.
     */
    @Before
    public void freshDatabase() throws Exception {
        resetDatabase();
    }

    /**
     * Screens are closed first, while the database is still open, and the database is then
     * emptied.
     */
    @After
    public void tearDown() throws Exception {
        closeScreens();
        resetDatabase();
    }

    @Test
    public void creatingAnAssistantStoresItAndShowsItsDetailAndAnEmptyNameShowsItsMessage() throws Exception {
        // With no "ai" extra the screen opens on the edit form.
        AIManagerActivity activity = open(new Intent().putExtra("source", "test"));
        // A name of spaces only is treated as empty: a toast is shown, the form stays up and no
        // row is written.
        type(activity, R.id.etAIName, "   ");
        activity.findViewById(R.id.btnCreateOrDone).performClick();
        settle();

        assertEquals(app().getString(R.string.message_chatbot_name_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(current(activity) instanceof AiEditFragment);
        assertEquals(0, (int) db(() -> database().getAiDao().getAll().size()));

        // A 4-byte file stands in for the picture the user picks.
        File picked = new File(app().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        // Hands the current fragment a picker result with request code 9000 whose data points at
        // that file.
        current(activity).onActivityResult(9000, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        type(activity, R.id.etAIName, "Poet");
        type(activity, R.id.etAIDesc, "Writes short poems");
        activity.findViewById(R.id.btnCreateOrDone).performClick();

        // A successful save swaps the form for the detail fragment.
        waitFor(() -> current(activity) instanceof AIManagerFragment && current(activity).getView() != null);
        assertEquals("Poet", ((TextView) current(activity).getView().findViewById(R.id.tvName)).getText().toString());
        List<AiAssistant> all = db(() -> database().getAiDao().getAll());
        assertEquals(1, all.size());
        assertEquals("Poet", all.get(0).name);
        assertEquals("Writes short poems", all.get(0).desc);
        assertEquals("1", all.get(0).creator);
        assertEquals(app().getString(R.string.message_ai_created), ShadowToast.getTextOfLatestToast());
        // The picked picture is saved as the new assistant's avatar.
        assertEquals(4, PictureFiles.getProfilePicFile(all.get(0).profilePic, app()).length());
    }

    @Test
    public void anAssistantSavedJustBeforeLeavingIsStillStored() throws Exception {
        // Built without track, because this test destroys the screen itself.
        ActivityController<AIManagerActivity> controller = Robolectric.buildActivity(AIManagerActivity.class,
                new Intent(app(), AIManagerActivity.class).putExtra("source", "test")).setup();
        settle();
        type(controller.get(), R.id.etAIName, "Hasty");
        // The database threads are blocked before the tap, so the save waits in the queue. The
        // screen is destroyed while it waits, and the save must still land once the threads are
        // released.
        CountDownLatch release = holdDatabase();
        controller.get().findViewById(R.id.btnCreateOrDone).performClick();
        controller.pause().stop().destroy();
        release.countDown();

        waitFor(() -> db(() -> database().getAiDao().getAll().size()) == 1);
        assertEquals("Hasty", db(() -> database().getAiDao().getAll()).get(0).name);
    }

    @Test
    public void instructionsOverTheFreeTokenLimitAreRefusedUnlessPremium() throws Exception {
        StringBuilder longText = new StringBuilder();
        // 400 distinct words come to 3,090 characters, including the spaces.
        for (int i = 0; i < 400; i++) {
            longText.append("word").append(i).append(' ');
        }
        AIManagerActivity activity = open(new Intent().putExtra("source", "test"));
        type(activity, R.id.etAIName, "Talker");
        type(activity, R.id.etAISystemMessage, longText.toString());
        activity.findViewById(R.id.btnCreateOrDone).performClick();
        settle();
        assertEquals(app().getString(R.string.message_system_message_too_long), ShadowToast.getTextOfLatestToast());
        // The refused save stores nothing.
        assertEquals(0, (int) db(() -> database().getAiDao().getAll().size()));

        // Set before the second screen is opened, so that screen reads the flag.
        AppUtils.setPremium(app(), true);
        AIManagerActivity premium = open(new Intent().putExtra("source", "test"));
        type(premium, R.id.etAIName, "Talker");
        type(premium, R.id.etAISystemMessage, longText.toString());
        premium.findViewById(R.id.btnCreateOrDone).performClick();
        waitFor(() -> current(premium) instanceof AIManagerFragment);
        assertEquals(1, (int) db(() -> database().getAiDao().getAll().size()));
    }

    @Test
    public void aFreeUserWithFiveOwnAssistantsIsSentToThePaywall() throws Exception {
        // Five user-created assistants (creator "1") reach the free limit.
        for (int i = 0; i < 5; i++) {
            insertAssistant("Bot " + i, "1");
        }
        AIManagerActivity activity = open(new Intent().putExtra("source", "test"));
        type(activity, R.id.etAIName, "Sixth");
        activity.findViewById(R.id.btnCreateOrDone).performClick();

        // peek leaves the intent queued, so the next line can still take it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(app().getString(R.string.upgrade_source_create_chatbot), next.getStringExtra("source"));
        // The sixth assistant is never written.
        assertEquals(5, (int) db(() -> database().getAiDao().getAll().size()));
    }

    @Test
    public void editingChangesTheStoredAssistant() throws Exception {
        AiAssistant ai = insertAssistant("Old name", "1");
        // Passing "ai" opens the detail fragment first; the edit icon then switches to the form.
        AIManagerActivity activity = open(new Intent().putExtra("ai", ai).putExtra("source", "test"));
        assertTrue(current(activity) instanceof AIManagerFragment);
        activity.findViewById(R.id.ivEdit).performClick();
        settle();
        assertTrue(current(activity) instanceof AiEditFragment);

        type(activity, R.id.etAIName, "New name");
        type(activity, R.id.etAISystemMessage, "Answer in rhymes.");
        activity.findViewById(R.id.btnCreateOrDone).performClick();

        waitFor(() -> current(activity) instanceof AIManagerFragment && current(activity).getView() != null);
        AiAssistant stored = db(() -> database().getAiDao().getById(ai.id));
        assertEquals("New name", stored.name);
        assertEquals("Answer in rhymes.", stored.systemMessage);
        // The detail view is refreshed with the new name.
        assertEquals("New name", ((TextView) activity.findViewById(R.id.tvName)).getText().toString());
    }

    @Test
    public void deletingAnAssistantRemovesItsConversationsAndMessagesAfterShowingTheirCounts() throws Exception {
        // Doomed ends up with 2 sessions and 3 messages; Kept has 1 of each.
        AiAssistant ai = insertAssistant("Doomed", "1");
        AiAssistant other = insertAssistant("Kept", "1");
        long s1 = insertSession(ai.id, "", false, 100);
        long s2 = insertSession(ai.id, "", false, 200);
        long kept = insertSession(other.id, "", false, 300);
        insertMessage(s1, ai.id);
        insertMessage(s1, ai.id);
        insertMessage(s2, ai.id);
        insertMessage(kept, other.id);

        AIManagerActivity activity = open(new Intent().putExtra("ai", ai).putExtra("source", "test"));
        activity.findViewById(R.id.ivEdit).performClick();
        settle();
        activity.findViewById(R.id.ivDelete).performClick();

        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The dialog text includes the plural strings formatted with 2 conversations and 3
        // messages.
        assertTrue(message, message.contains(app().getString(R.string.conversation_count_plural, 2)));
        assertTrue(message, message.contains(app().getString(R.string.message_count_plural, 3)));
        // Nothing is deleted until the user confirms.
        assertNotNull(db(() -> database().getAiDao().getById(ai.id)));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming deletes the rows and finishes the screen.
        waitFor(activity::isFinishing);

        assertNull(db(() -> database().getAiDao().getById(ai.id)));
        assertEquals(0, (int) db(() -> database().getChatSessionDao().countByAiId(ai.id)));
        assertEquals(0, (int) db(() -> database().getMessageDao().countByAiId(ai.id)));
        // Only the deleted assistant's rows go; Kept's session and message remain.
        assertEquals(1, (int) db(() -> database().getChatSessionDao().countByAiId(other.id)));
        assertEquals(1, (int) db(() -> database().getMessageDao().countByAiId(other.id)));
    }

    @Test
    public void theGridShowsTheCreateCardThenTheAssistantsAndOpensTheirDetail() throws Exception {
        AiAssistant plain = insertAssistant("Plain", "1");
        MainActivity activity = mainActivity();
        AiCollectionFragment grid = showTab(activity, R.id.navigation_ai, AiCollectionFragment.class);
        // Two items: the create card plus the single assistant.
        waitFor(() -> grid.recyclerView.getAdapter().getItemCount() == 2);

        assertNotNull(rowAt(grid.recyclerView, 0).findViewById(R.id.ivCreate));
        View card = rowAt(grid.recyclerView, 1);
        assertEquals("Plain", ((TextView) card.findViewById(R.id.tvName)).getText().toString());
        // With no description the card shows the assistant's instructions.
        assertEquals("Be helpful.", ((TextView) card.findViewById(R.id.tvDescOrSettings)).getText().toString());

        card.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AIManagerActivity.class.getName(), next.getComponent().getClassName());
        // The card's click starts AIManagerActivity carrying the assistant as the parcelable "ai".
        // Comparing ids checks that it is the right assistant.
        assertEquals(plain.id, ((AiAssistant) next.getParcelableExtra("ai")).id);
    }

    @Test
    public void pinningAConversationInTheSheetMovesItFirstInTheChatList() throws Exception {
        AiAssistant ai = insertAssistant("Helper", "1");
        // Neither chat is pinned, so the newer one (time 200) is listed before the older one (time
        // 100).
        long older = insertSession(ai.id, "Older", false, 100);
        insertSession(ai.id, "Newer", false, 200);

        MainActivity activity = mainActivity();
        ChatsFragment chats = showTab(activity, R.id.navigation_chats, ChatsFragment.class);
        waitFor(() -> chats.chatsRecycler.getAdapter().getItemCount() == 2);
        assertEquals("Newer", firstChatTitle(chats));

        // The older chat opened from the list, its conversation sheet from the chat's menu.
        rowAt(chats.chatsRecycler, 1).performClick();
        // The intent queued by the row click is used to build the chat screen, and its menu opens
        // the sheet.
        ChatSessionManagerSheet sheet = conversationSheet(shadowOf(activity).getNextStartedActivity());
        sheet.getView().findViewById(R.id.switchPinChatSession).performClick();

        // Once pinned, the older chat moves ahead of the newer one.
        waitFor(() -> "Older".equals(firstChatTitle(chats)));
        List<ChatSummary> stored = db(() -> database().getChatSessionDao().getAll());
        assertEquals(older, stored.get(0).sessionID);
        assertTrue(stored.get(0).pinned);
    }

    @Test
    public void theSheetOfAnUnsavedConversationOffersNoPin() throws Exception {
        AiAssistant ai = insertAssistant("Helper", "1");
        // The intent carries a new-chat source and an assistant but no stored session, so there is
        // nothing to pin.
        ChatSessionManagerSheet sheet = conversationSheet(new Intent(app(), ChatSessionActivity.class)
                .putExtra("source", app().getString(R.string.source_new_chat)).putExtra("aiID", ai.id));

        assertFalse(sheet.getView().findViewById(R.id.switchPinChatSession).isEnabled());
    }

    // ---- helpers ----

    private static AIManagerActivity open(Intent intent) throws Exception {
        // Callers pass intents without a target, so the explicit component is set here.
        intent.setClass(app(), AIManagerActivity.class);
        AIManagerActivity activity = track(Robolectric.buildActivity(AIManagerActivity.class, intent).setup());
        settle();
        return activity;
    }

    /** Opens the chat and its conversation sheet from the chat's menu. */
    private static ChatSessionManagerSheet conversationSheet(Intent chat) throws Exception {
        ChatSessionActivity activity = track(Robolectric.buildActivity(ChatSessionActivity.class, chat).setup());
        // ChatFragment may be added or create its view after the activity's setup, so this polls
        // for both.
        waitFor(() -> fragment(activity, ChatFragment.class) != null && fragment(activity, ChatFragment.class).getView() != null);
        fragment(activity, ChatFragment.class).getView().findViewById(R.id.ivMore).performClick();
        settle();
        return fragment(activity, ChatSessionManagerSheet.class);
    }

    /**
     * Writes into whichever fragment is currently in the container; that fragment must have a view
     * with this id.
     */
    private static void type(AIManagerActivity activity, int id, String text) {
        ((EditText) current(activity).getView().findViewById(id)).setText(text);
    }

    private static String firstChatTitle(ChatsFragment chats) {
        // A new list is shown only after the next layout pass.
        chats.chatsRecycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        chats.chatsRecycler.layout(0, 0, 1080, 1920);
        // Reads the title of the first row, after the layout pass above.
        return ((TextView) rowAt(chats.chatsRecycler, 0).findViewById(R.id.tvName)).getText().toString();
    }

    private static void insertMessage(long sessionId, long aiId) throws Exception {
        // Stamps the message with the current wall-clock time under the given session and
        // assistant, which is what the count queries group by.
        ChatMessage m = new ChatMessage("user", "hi", System.currentTimeMillis(), sessionId, aiId);
        db(() -> database().getMessageDao().insert(m));
    }
}
