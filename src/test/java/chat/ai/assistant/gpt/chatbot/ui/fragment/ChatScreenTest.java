package chat.ai.assistant.gpt.chatbot.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import chat.ai.assistant.gpt.chatbot.AppDatabase;
import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.data.model.ChatMessage;
import chat.ai.assistant.gpt.chatbot.data.model.ChatSession;
import chat.ai.assistant.gpt.chatbot.ui.activity.ChatSessionActivity;
import chat.ai.assistant.gpt.chatbot.ui.activity.UpgradeActivity;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The chat screen as a user drives it, hosted by ChatSessionActivity and talking to the chat
 * server stand-in on a free port: send and reply (streamed or whole), the token step, errors,
 * input limits and quota, message delete, clearing the history and reading a message aloud.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    private ChatServer server;
    private ActivityController<ChatSessionActivity> controller;
    private long aiId;

    @Before
    public void setUp() throws Exception {
        resetDatabase();
        server = ChatServer.start(0);
        AppUtils.setServerUrl(app(), "http://127.0.0.1:" + server.getPort());
        aiId = db(() -> AppDatabase.getDatabase(app()).getFirstDao().getParentId(new AiAssistant("Helper", "Be brief.",
                "Answers questions", "", 0.7, "1", 0, false, "", "", 1L, 1L, "helper")));
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause();
            Thread.sleep(100);
            controller.stop().destroy();
        }
        server.stop();
        resetDatabase();
    }

    @Test
    public void typedMessageGetsStreamedReplyThatIsShownAndStored() throws Exception {
        ChatFragment fragment = openNewChat();
        send(fragment, "Hello there");

        String reply = "You said \"Hello there\" (2 words), message 1 of this conversation.";
        waitFor(() -> fragment.adapter.getItemCount() == 2 && reply.equals(message(fragment, 0).content) && !fragment.isRetry);
        assertEquals("Hello there", message(fragment, 1).content);
        assertEquals(reply, shownText(fragment, 0));
        waitFor(() -> storedMessages().size() == 2);
        List<ChatMessage> stored = storedMessages();
        assertEquals("assistant", stored.get(0).role);
        assertEquals(reply, stored.get(0).content);
        assertEquals("Hello there", stored.get(1).content);
        ChatSession session = db(() -> AppDatabase.getDatabase(app()).getSecondDao().getByKey(stored.get(0).sessionId));
        assertEquals(reply, session.lastMessage);
        assertEquals(1, AppUtils.getDailyCount(app()));
    }

    @Test
    public void wholeBodyReplyFillsThePlaceholder() throws Exception {
        ChatFragment fragment = openNewChat();
        fragment.includeModelFlag = false;
        send(fragment, "No stream please");

        String reply = "You said \"No stream please\" (3 words), message 1 of this conversation.";
        waitFor(() -> fragment.adapter.getItemCount() == 2 && reply.equals(message(fragment, 0).content));
        waitFor(() -> storedMessages().size() == 2);
        assertEquals(reply, storedMessages().get(0).content);
    }

    @Test
    public void firstSendWithoutTokenGetsOneAndSendsAgain() throws Exception {
        assertEquals("", AppUtils.getAuthToken(app()));
        ChatFragment fragment = openNewChat();
        send(fragment, "First");

        waitFor(() -> fragment.adapter.getItemCount() == 2 && message(fragment, 0).content.startsWith("You said \"First\""));
        assertTrue(AppUtils.getAuthToken(app()).startsWith("tok-"));
    }

    @Test
    public void expiredTokenIsReplacedAndTheMessageSentAgain() throws Exception {
        AppUtils.setAuthToken(app(), "tok-from-yesterday");
        ChatFragment fragment = openNewChat();
        send(fragment, "Still there?");

        waitFor(() -> fragment.adapter.getItemCount() == 2 && message(fragment, 0).content.startsWith("You said \"Still there?\""));
        assertFalse(AppUtils.getAuthToken(app()).equals("tok-from-yesterday"));
    }

    @Test
    public void historyGoesWithTheNextMessage() throws Exception {
        ChatFragment fragment = openNewChat();
        send(fragment, "One");
        waitFor(() -> fragment.adapter.getItemCount() == 2 && !message(fragment, 0).content.isEmpty() && !fragment.isRetry);
        waitFor(() -> fragment.getView().findViewById(R.id.btnSend).isEnabled());
        send(fragment, "Two");

        waitFor(() -> fragment.adapter.getItemCount() == 4 && message(fragment, 0).content.endsWith("message 2 of this conversation."));
    }

    @Test
    public void serverErrorShowsItsMessage() throws Exception {
        server.setContextLimit(10);
        ChatFragment fragment = openNewChat();
        send(fragment, "A message longer than the context");

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("This model's maximum context length is 10 characters"));
        waitFor(() -> fragment.adapter.getItemCount() == 1);
        assertEquals("A message longer than the context", message(fragment, 0).content);
    }

    @Test
    public void emptyInputShowsItsMessage() throws Exception {
        ChatFragment fragment = openNewChat();
        send(fragment, "   ");

        assertEquals(app().getString(R.string.message_input_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(0, fragment.adapter.getItemCount());
    }

    @Test
    public void overLongInputSendsFreeUserToThePaywall() throws Exception {
        ChatFragment fragment = openNewChat();
        Field loaded = ChatFragment.class.getDeclaredField("encodingLoaded");
        loaded.setAccessible(true);
        waitFor(() -> loaded.getBoolean(fragment));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 400; i++) {
            text.append("word").append(i).append(' ');
        }
        send(fragment, text.toString());

        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(app().getString(R.string.upgrade_source_message_too_long), next.getStringExtra("source"));
        assertEquals(0, fragment.adapter.getItemCount());
    }

    @Test
    public void dailyQuotaSendsFreeUserToThePaywall() throws Exception {
        AppUtils.setDailyCount(app(), AppUtils.getFreeChatLimit(app()));
        AppUtils.setLastResponseTime(app(), System.currentTimeMillis());
        ChatFragment fragment = openNewChat();
        send(fragment, "One more");

        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(app().getString(R.string.upgrade_source_quota_exceeded), next.getStringExtra("source"));
        assertEquals(0, fragment.adapter.getItemCount());
    }

    @Test
    public void deletingAMessageRemovesItFromTheDatabase() throws Exception {
        ChatFragment fragment = openNewChat();
        send(fragment, "Keep me");
        waitFor(() -> fragment.adapter.getItemCount() == 2 && !fragment.isRetry && !message(fragment, 0).content.isEmpty());
        waitFor(() -> storedMessages().size() == 2);

        holder(fragment, 0).moreButton.performClick();
        ShadowLooper.idleMainLooper();
        MessageOptionsFragment options = null;
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof MessageOptionsFragment) {
                options = (MessageOptionsFragment) f;
            }
        }
        assertNotNull(options);
        options.getView().findViewById(R.id.layoutDelete).performClick();

        waitFor(() -> storedMessages().size() == 1);
        assertEquals("Keep me", storedMessages().get(0).content);
        assertEquals(1, fragment.adapter.getItemCount());
        waitFor(() -> "Keep me".equals(db(() -> AppDatabase.getDatabase(app()).getSecondDao()
                .getByKey(fragment.chatSession.sessionID)).lastMessage));
    }

    @Test
    public void clearingTheHistoryEmptiesTheConversation() throws Exception {
        ChatFragment fragment = openNewChat();
        send(fragment, "Forget this");
        waitFor(() -> fragment.adapter.getItemCount() == 2 && !fragment.isRetry && !message(fragment, 0).content.isEmpty());
        waitFor(() -> storedMessages().size() == 2);

        fragment.getView().findViewById(R.id.ivMore).performClick();
        ShadowLooper.idleMainLooper();
        ChatSessionManagerSheet sheet = null;
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof ChatSessionManagerSheet) {
                sheet = (ChatSessionManagerSheet) f;
            }
        }
        assertNotNull(sheet);
        sheet.getDialog().findViewById(R.id.btnClearChatHistory).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> storedMessages().isEmpty() && fragment.adapter.getItemCount() == 0);
        ChatSession session = db(() -> AppDatabase.getDatabase(app()).getSecondDao().getByKey(fragment.chatSession.sessionID));
        assertEquals("", session.lastMessage);
    }

    @Test
    public void readingAloudPicksTheIdentifiedLanguage() throws Exception {
        ChatFragment fragment = openNewChat();
        String german = "Guten Morgen, wie geht es dir heute? Ich hoffe, dass du gut geschlafen hast.";
        send(fragment, german);
        waitFor(() -> fragment.adapter.getItemCount() == 2 && !fragment.isRetry && !message(fragment, 0).content.isEmpty());

        holder(fragment, 1).ttsButton.performClick();

        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        waitFor(() -> german.equals(tts.getLastSpokenText()));
        assertEquals("de", tts.getCurrentLanguage().getLanguage());
    }

    @Test
    public void voiceChatSendsTheRecognizedTextAndReadsTheReplyAloud() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatFragment fragment = openNewChat();
        fragment.getView().findViewById(R.id.btnVoiceChat).performClick();
        assertTrue(fragment.cardVisible);
        ShadowSpeechRecognizer recognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertNotNull(recognizer.getLastRecognizerIntent());

        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("what time is it")));
        recognizer.triggerOnResults(results);

        String reply = "You said \"what time is it\" (4 words), message 1 of this conversation.";
        waitFor(() -> fragment.adapter.getItemCount() == 2 && reply.equals(message(fragment, 0).content) && !fragment.isRetry);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        waitFor(() -> reply.equals(tts.getLastSpokenText()));
        assertEquals("en", tts.getCurrentLanguage().getLanguage());
    }

    @Test
    public void privateChatRepliesButStoresNothing() throws Exception {
        AppUtils.savePrivateChatId(app(), aiId);
        ChatFragment fragment = open(R.string.source_private_chat);
        assertTrue(fragment.darkTheme);
        send(fragment, "Between us");

        waitFor(() -> fragment.adapter.getItemCount() == 2 && message(fragment, 0).content.startsWith("You said \"Between us\"")
                && !fragment.isRetry);
        Thread.sleep(200);
        assertTrue(db(() -> AppDatabase.getDatabase(app()).getSecondDao().listAll()).isEmpty());
    }

    @Test
    public void leavingWithTypedTextKeepsItAsDraft() throws Exception {
        ChatFragment fragment = openNewChat();
        ((EditText) fragment.getView().findViewById(R.id.etInput)).setText("half a thought");
        controller.pause();

        waitFor(() -> db(() -> AppDatabase.getDatabase(app()).getSecondDao().listAll()).size() == 1);
        long sessionId = db(() -> AppDatabase.getDatabase(app()).getSecondDao().listAll()).get(0).sessionID;
        assertEquals("half a thought", db(() -> AppDatabase.getDatabase(app()).getSecondDao().getByKey(sessionId)).draftMessage);
        controller.stop().destroy();

        Intent intent = new Intent(app(), ChatSessionActivity.class)
                .putExtra("source", app().getString(R.string.event_chats_fragment))
                .putExtra("sessionID", sessionId)
                .putExtra("aiID", aiId);
        controller = Robolectric.buildActivity(ChatSessionActivity.class, intent).setup();
        waitFor(() -> chatFragment() != null && chatFragment().getView() != null);
        assertEquals("half a thought", ((EditText) chatFragment().getView().findViewById(R.id.etInput)).getText().toString());
    }

    private ChatFragment openNewChat() throws Exception {
        return open(R.string.source_new_chat);
    }

    private ChatFragment open(int source) throws Exception {
        Intent intent = new Intent(app(), ChatSessionActivity.class)
                .putExtra("source", app().getString(source))
                .putExtra("aiID", aiId);
        controller = Robolectric.buildActivity(ChatSessionActivity.class, intent).setup();
        waitFor(() -> chatFragment() != null && chatFragment().getView() != null);
        return chatFragment();
    }

    private ChatFragment chatFragment() {
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof ChatFragment) {
                return (ChatFragment) f;
            }
        }
        return null;
    }

    private static void send(ChatFragment fragment, String text) {
        ((EditText) fragment.getView().findViewById(R.id.etInput)).setText(text);
        fragment.getView().findViewById(R.id.btnSend).performClick();
    }

    @SuppressWarnings("unchecked")
    private static ChatMessage message(ChatFragment fragment, int index) throws Exception {
        Field messages = ChatFragment.MessageAdapter.class.getDeclaredField("messages");
        messages.setAccessible(true);
        return ((List<ChatMessage>) messages.get(fragment.adapter)).get(index);
    }

    private static ChatFragment.MessageAdapter.MessageViewHolder holder(ChatFragment fragment, int position) {
        RecyclerView list = fragment.messageList;
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return (ChatFragment.MessageAdapter.MessageViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private static String shownText(ChatFragment fragment, int position) {
        return ((TextView) holder(fragment, position).messageText).getText().toString();
    }

    private List<ChatMessage> storedMessages() throws Exception {
        return db(() -> {
            AppDatabase database = AppDatabase.getDatabase(app());
            List<chat.ai.assistant.gpt.chatbot.data.model.ChatSummary> chats = database.getSecondDao().listAll();
            return chats.isEmpty() ? new java.util.ArrayList<ChatMessage>()
                    : database.getThirdDao().collectFrom(chats.get(0).sessionID);
        });
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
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
