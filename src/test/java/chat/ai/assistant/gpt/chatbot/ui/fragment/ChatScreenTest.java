/*
 * Drives the chat screen end to end under Robolectric: each test opens ChatSessionActivity through
 * open, types into the input and clicks send, then polls with waitFor until the fragment's
 * adapter, its replyStreaming flag, the latest toast or the database reach the expected state.
 * setUp gives every test an empty database, a ChatServer on a free port whose URL is stored
 * through AppUtils, and one inserted assistant whose id goes into every opened chat, and tearDown
 * undoes all three. Private helpers read the adapter's private message list by reflection, force a
 * layout to reach view holders, and read stored rows through db. Adapter and stored lists are
 * newest first, so index 0 is the reply and index 1 the user's message.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

import static chat.ai.assistant.gpt.chatbot.TestSupport.app;
import static chat.ai.assistant.gpt.chatbot.TestSupport.database;
import static chat.ai.assistant.gpt.chatbot.TestSupport.db;
import static chat.ai.assistant.gpt.chatbot.TestSupport.fragment;
import static chat.ai.assistant.gpt.chatbot.TestSupport.holdDatabase;
import static chat.ai.assistant.gpt.chatbot.TestSupport.insertAssistant;
import static chat.ai.assistant.gpt.chatbot.TestSupport.resetDatabase;
import static chat.ai.assistant.gpt.chatbot.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.model.ChatMessage;
import chat.ai.assistant.gpt.chatbot.data.model.ChatSession;
import chat.ai.assistant.gpt.chatbot.data.model.ChatSummary;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * The chat screen as a user drives it, hosted by ChatSessionActivity and talking to the chat
 * server stand-in on a free port: send and a streamed reply, the token step, errors,
 * input limits and quota, message copy and delete, clearing the history and reading a message aloud.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    private ChatServer server;
    /**
     * Set by open, and set to null by tests that destroy the activity themselves so that tearDown
     * does not tear it down a second time.
     */
    private ActivityController<ChatSessionActivity> controller;
    private long aiId;

    @Before
    public void setUp() throws Exception {
        resetDatabase();
        // Port 0 lets the system pick a free port, which getPort then reads back to build the URL.
        server = ChatServer.start(0);
        // Stored before any chat opens, because the fragment sends to whatever URL AppUtils holds
        // at that moment.
        AppUtils.setServerUrl(app(), "http://127.0.0.1:" + server.getPort());
        aiId = insertAssistant("Helper", "1").id;
    }

    @After
    public void tearDown() throws Exception {
        // Skipped when a test has already destroyed the activity and cleared controller.
        if (controller != null) {
            controller.pause();
            Thread.sleep(100);
            controller.stop().destroy();
        }
        server.stop();
        // Reset again so that rows written by late background work do not carry into the next
        // test.
        resetDatabase();
    }

    @Test
    public void typedMessageGetsStreamedReplyThatIsShownAndStored() throws Exception {
        ChatFragment fragment = openNewChat();
        send(fragment, "Hello there");

        // Worked example of the server's echo: "Hello there" has 2 words and is the first user
        // message of the conversation, so it is "message 1".
        String reply = "You said \"Hello there\" (2 words), message 1 of this conversation.";
        // The reply streams in, so the test waits for the full text and for replyStreaming to drop
        // rather than only for a second row.
        waitFor(() -> fragment.adapter.getItemCount() == 2 && reply.equals(message(fragment, 0).content) && !fragment.replyStreaming);
        assertEquals("Hello there", message(fragment, 1).content);
        assertEquals(reply, shownText(fragment, 0));
        // Rows are written after the reply finishes, so the database needs a wait of its own.
        waitFor(() -> storedMessages().size() == 2);
        List<ChatMessage> stored = storedMessages();
        assertEquals("assistant", stored.get(0).role);
        assertEquals(reply, stored.get(0).content);
        assertEquals("Hello there", stored.get(1).content);
        ChatSession session = db(() -> database().getChatSessionDao().getById(stored.get(0).sessionId));
        assertEquals(reply, session.lastMessage);
        // One completed reply adds exactly one to the daily count.
        assertEquals(1, AppUtils.getDailyCount(app()));
    }

    @Test
    public void firstSendWithoutTokenGetsOneAndAnExpiredOneIsReplaced() throws Exception {
        // No token is held at the start, so the first send has to fetch one before the chat
        // request.
        assertEquals("", AppUtils.getAuthToken(app()));
        ChatFragment fragment = openNewChat();
        send(fragment, "First");

        waitFor(() -> fragment.adapter.getItemCount() == 2 && message(fragment, 0).content.startsWith("You said \"First\"")
                && !fragment.replyStreaming);
        assertTrue(AppUtils.getAuthToken(app()).startsWith("tok-"));

        // A token the server did not issue; the next send has to end with a different token
        // stored.
        AppUtils.setAuthToken(app(), "tok-from-yesterday");
        // Send stays disabled while a reply is in progress, so the second send waits until it is
        // enabled again.
        waitFor(() -> fragment.getView().findViewById(R.id.btnSend).isEnabled());
        send(fragment, "Still there?");

        // The history goes with the next message: the server counts two of the user's messages.
        waitFor(() -> fragment.adapter.getItemCount() == 4
                && message(fragment, 0).content.equals("You said \"Still there?\" (2 words), message 2 of this conversation."));
        assertFalse(AppUtils.getAuthToken(app()).equals("tok-from-yesterday"));
    }

    @Test
    public void serverErrorShowsItsMessage() throws Exception {
        // With a limit of 10 characters the server rejects the 33-character message, and its error
        // text appears in the toast.
        server.setContextLimit(10);
        ChatFragment fragment = openNewChat();
        send(fragment, "A message longer than the context");

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("This model's maximum context length is 10 characters"));
        // The rejected message stays as the only row, and no reply row is added.
        waitFor(() -> fragment.adapter.getItemCount() == 1);
        assertEquals("A message longer than the context", message(fragment, 0).content);

        // A token is held; with the server gone the next send says so and gives the input back.
        assertTrue(AppUtils.getAuthToken(app()).startsWith("tok-"));
        waitFor(() -> fragment.getView().findViewById(R.id.btnSend).isEnabled());
        // Stopping the server makes the next connection fail, which takes the connect-exception
        // path instead of an HTTP error.
        server.stop();
        send(fragment, "Hello, anybody home?");
        waitFor(() -> app().getString(R.string.message_connect_exception).equals(ShadowToast.getTextOfLatestToast())
                && fragment.adapter.getItemCount() == 2 && fragment.getView().findViewById(R.id.btnSend).isEnabled());
        assertEquals("Hello, anybody home?", message(fragment, 0).content);
    }

    @Test
    public void aReplyCutOffUnlabelledOrUnreadableIsReportedAndGivesTheInputBack() throws Exception {
        // A single event whose finish_reason is null, with the stream then closed, so the reply
        // never finishes.
        String chunk = "{\"choices\":[{\"delta\":{\"content\":\"Half\"},\"finish_reason\":null}]}";
        // Three canned replies, one for each of the three sends in order: a cut-off event stream,
        // a 502 without an event-stream content type, and a response that is not HTTP.
        ServerSocket canned = cannedServer(
                "HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nConnection: close\r\n\r\ndata: " + chunk + "\n\n",
                "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}",
                "garbage\r\n\r\n");
        AppUtils.setServerUrl(app(), "http://127.0.0.1:" + canned.getLocalPort());
        // A token is already held, so no token request uses up one of the canned replies.
        AppUtils.setAuthToken(app(), "tok-held");
        ChatFragment fragment = openNewChat();
        String error = app().getString(R.string.message_error);

        send(fragment, "Cut off");
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()) && !fragment.replyStreaming && sendEnabled(fragment));
        // The first and third failures show the same text, so toasts are cleared between sends and
        // each wait sees only the toast that send produced.
        ShadowToast.reset();
        send(fragment, "No content type");
        // A non-success status is reported with message_error_code_other formatted with the status
        // code, here 502.
        waitFor(() -> app().getString(R.string.message_error_code_other, 502).equals(ShadowToast.getTextOfLatestToast())
                && sendEnabled(fragment));
        ShadowToast.reset();
        send(fragment, "Unreadable");
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()) && sendEnabled(fragment));
        canned.close();
    }

    @Test
    public void emptyInputShowsItsMessage() throws Exception {
        ChatFragment fragment = openNewChat();
        // Input made only of whitespace counts as empty: the toast is shown and no row is added.
        send(fragment, "   ");

        assertEquals(app().getString(R.string.message_input_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(0, fragment.adapter.getItemCount());
    }

    @Test
    public void theDailyQuotaOrOverLongInputSendsAFreeUserToThePaywall() throws Exception {
        // The daily count already stands at the free limit, so the next send goes to the paywall
        // and not to the server.
        AppUtils.setDailyCount(app(), AppUtils.getFreeChatLimit(app()));
        AppUtils.setLastResponseTime(app(), System.currentTimeMillis());
        ChatFragment fragment = openNewChat();
        send(fragment, "One more");

        // getNextStartedActivity takes the started intent off the activity's queue, and the source
        // extra records why the paywall opened.
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(app().getString(R.string.upgrade_source_quota_exceeded), next.getStringExtra("source"));
        assertEquals(0, fragment.adapter.getItemCount());

        // The quota is cleared so that only the length of the input can send the user to the
        // paywall.
        AppUtils.setDailyCount(app(), 0);
        // The test waits by reflection for the private encodingLoaded flag, so the long input
        // below reaches the length check with it already loaded.
        Field loaded = ChatFragment.class.getDeclaredField("encodingLoaded");
        loaded.setAccessible(true);
        waitFor(() -> loaded.getBoolean(fragment));
        StringBuilder text = new StringBuilder();
        // 400 words "word0 " to "word399 " make 3,090 characters: 10 of 6, 90 of 7 and 300 of 8.
        for (int i = 0; i < 400; i++) {
            text.append("word").append(i).append(' ');
        }
        send(fragment, text.toString());

        next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(app().getString(R.string.upgrade_source_message_too_long), next.getStringExtra("source"));
        assertEquals(0, fragment.adapter.getItemCount());
    }

    @Test
    public void theMessageOptionsCopyAMessageOrDeleteIt() throws Exception {
        ChatFragment fragment = openNewChat();
        sendAndWaitForTheStoredReply(fragment, "Keep me");

        // A long press on the reply opens its options; Copy puts the reply on the clipboard.
        holder(fragment, 0).messageText.performLongClick();
        // Idling the main looper lets the long click's options fragment commit before it is looked
        // up.
        ShadowLooper.idleMainLooper();
        MessageOptionsFragment copy = fragment(controller.get(), MessageOptionsFragment.class);
        copy.getView().findViewById(R.id.layoutCopy).performClick();
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(message(fragment, 0).content, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app().getString(R.string.message_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
        // After Copy the options fragment is no longer added, so it closed itself.
        assertFalse(copy.isAdded());

        // The more button opens the same options fragment as a long press.
        holder(fragment, 0).moreButton.performClick();
        ShadowLooper.idleMainLooper();
        MessageOptionsFragment options = fragment(controller.get(), MessageOptionsFragment.class);
        assertNotNull(options);
        // Deleted just before the chat is left, the message is removed all the same.
        CountDownLatch release = holdDatabase();
        options.getView().findViewById(R.id.layoutDelete).performClick();
        controller.pause().stop().destroy();
        // The activity is already destroyed, so tearDown has to skip it.
        controller = null;
        release.countDown();

        // Only the user's message is left once the reply is deleted.
        waitFor(() -> storedMessages().size() == 1);
        assertEquals("Keep me", storedMessages().get(0).content);
        assertEquals(1, fragment.adapter.getItemCount());
        // The session's lastMessage moves back to the remaining message once the deletion is
        // stored.
        waitFor(() -> "Keep me".equals(db(() -> database().getChatSessionDao()
                .getById(fragment.chatSession.sessionID)).lastMessage));
    }

    @Test
    public void clearingTheHistoryEmptiesTheConversation() throws Exception {
        ChatFragment fragment = openNewChat();
        sendAndWaitForTheStoredReply(fragment, "Forget this");

        // ivMore opens the session manager sheet, whose clear button then asks for confirmation in
        // an AlertDialog.
        fragment.getView().findViewById(R.id.ivMore).performClick();
        ShadowLooper.idleMainLooper();
        ChatSessionManagerSheet sheet = fragment(controller.get(), ChatSessionManagerSheet.class);
        assertNotNull(sheet);
        sheet.getDialog().findViewById(R.id.btnClearChatHistory).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> storedMessages().isEmpty() && fragment.adapter.getItemCount() == 0);
        ChatSession session = db(() -> database().getChatSessionDao().getById(fragment.chatSession.sessionID));
        // Clearing sets the session's lastMessage to an empty string and keeps the session row.
        assertEquals("", session.lastMessage);
    }

    @Test
    public void readingAloudPicksTheIdentifiedLanguage() throws Exception {
        ChatFragment fragment = openNewChat();
        // A full German sentence gives language identification enough text to choose German.
        String german = "Guten Morgen, wie geht es dir heute? Ich hoffe, dass du gut geschlafen hast.";
        sendAndWaitForTheStoredReply(fragment, german);

        // Position 1 is the user's German message, not the English echo at position 0.
        holder(fragment, 1).ttsButton.performClick();

        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        waitFor(() -> german.equals(tts.getLastSpokenText()));
        assertEquals("de", tts.getCurrentLanguage().getLanguage());
    }

    @Test
    public void voiceChatSendsTheRecognizedTextAndReadsTheReplyAloud() throws Exception {
        // Granting RECORD_AUDIO first lets the voice chat button start recognition at once.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatFragment fragment = openNewChat();
        fragment.getView().findViewById(R.id.btnVoiceChat).performClick();
        assertTrue(fragment.speechCardVisible);
        ShadowSpeechRecognizer recognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertNotNull(recognizer.getLastRecognizerIntent());

        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("what time is it")));
        // Results are delivered as if spoken, and the fragment sends the first recognized string
        // as a message.
        recognizer.triggerOnResults(results);

        // "what time is it" has 4 words and is the first message of the conversation.
        String reply = "You said \"what time is it\" (4 words), message 1 of this conversation.";
        waitFor(() -> fragment.adapter.getItemCount() == 2 && reply.equals(message(fragment, 0).content) && !fragment.replyStreaming);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // In voice chat the reply is read aloud with no tap on its speak button.
        waitFor(() -> reply.equals(tts.getLastSpokenText()));
        assertEquals("en", tts.getCurrentLanguage().getLanguage());

        // A language chosen while the chat is paused (the voice chat settings screen) is the next one asked for.
        controller.pause();
        AppUtils.setSpeechLanguage(app(), "it-IT");
        controller.resume();
        // The test waits for the voice chat button to be enabled again after resume before tapping
        // it.
        waitFor(() -> fragment.getView().findViewById(R.id.btnVoiceChat).isEnabled());
        fragment.getView().findViewById(R.id.btnVoiceChat).performClick();
        recognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // The recognizer intent carries the language stored while the chat was paused, not the one
        // in use before.
        assertEquals("it-IT", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    }

    @Test
    public void privateChatRepliesButStoresNothing() throws Exception {
        // A private chat opens with the assistant stored for private chats.
        AppUtils.savePrivateChatAiId(app(), aiId);
        ChatFragment fragment = open(R.string.source_private_chat);
        assertTrue(fragment.isPrivate);
        send(fragment, "Between us");

        waitFor(() -> fragment.adapter.getItemCount() == 2 && message(fragment, 0).content.startsWith("You said \"Between us\"")
                && !fragment.replyStreaming);
        // Anything the reply stored would be queued on the database executor before this.
        db(() -> null);
        // No session row exists, so the private chat saved neither messages nor a session.
        assertTrue(db(() -> database().getChatSessionDao().getAll()).isEmpty());
    }

    @Test
    public void leavingWithTypedTextKeepsItAsDraft() throws Exception {
        ChatFragment fragment = openNewChat();
        ((EditText) fragment.getView().findViewById(R.id.etInput)).setText("half a thought");
        // The chat is left at once, before the draft's save can run.
        CountDownLatch release = holdDatabase();
        // Pause, stop and destroy run while database work is held, so the draft save queued on
        // leaving still has to complete afterwards.
        controller.pause().stop().destroy();
        controller = null;
        release.countDown();

        // Leaving a new chat with typed text creates one session row, whose draftMessage holds
        // that text.
        waitFor(() -> db(() -> database().getChatSessionDao().getAll()).size() == 1);
        long sessionId = db(() -> database().getChatSessionDao().getAll()).get(0).sessionID;
        assertEquals("half a thought", db(() -> database().getChatSessionDao().getById(sessionId)).draftMessage);

        // Reopening from the chats list passes the existing sessionID, so the same session and its
        // draft are loaded.
        Intent intent = new Intent(app(), ChatSessionActivity.class)
                .putExtra("source", app().getString(R.string.event_chats_fragment))
                .putExtra("sessionID", sessionId)
                .putExtra("aiID", aiId);
        controller = Robolectric.buildActivity(ChatSessionActivity.class, intent).setup();
        waitFor(() -> chatFragment() != null && chatFragment().getView() != null);
        assertEquals("half a thought", ((EditText) chatFragment().getView().findViewById(R.id.etInput)).getText().toString());
    }

    @Test
    public void draftOfANewChatThenSentStaysOneConversation() throws Exception {
        ChatFragment fragment = openNewChat();
        ((EditText) fragment.getView().findViewById(R.id.etInput)).setText("half a thought");
        // Pausing saves the draft and creates the session row first.
        controller.pause();
        waitFor(() -> db(() -> database().getChatSessionDao().getAll()).size() == 1);
        controller.resume();
        // The send from the same fragment has to reuse the session the draft created and not add a
        // second one.
        sendAndWaitForTheStoredReply(fragment, "half a thought");
        controller.pause();

        // Once the text has been sent, the next pause stores an empty draft.
        waitFor(() -> db(() -> database().getChatSessionDao().getAll()).get(0).draftMessage.isEmpty());
        assertEquals(1, db(() -> database().getChatSessionDao().getAll()).size());
    }

    private ChatFragment openNewChat() throws Exception {
        return open(R.string.source_new_chat);
    }

    /**
     * Every chat is opened with a source string and the test's assistant id; setup runs the
     * activity through resume.
     */
    private ChatFragment open(int source) throws Exception {
        Intent intent = new Intent(app(), ChatSessionActivity.class)
                .putExtra("source", app().getString(source))
                .putExtra("aiID", aiId);
        controller = Robolectric.buildActivity(ChatSessionActivity.class, intent).setup();
        // The fragment or its view may be missing right after setup, so open polls for both.
        waitFor(() -> chatFragment() != null && chatFragment().getView() != null);
        return chatFragment();
    }

    private ChatFragment chatFragment() {
        return fragment(controller.get(), ChatFragment.class);
    }

    /**
     * Only types and clicks; callers wait for whatever result they expect.
     */
    private static void send(ChatFragment fragment, String text) {
        ((EditText) fragment.getView().findViewById(R.id.etInput)).setText(text);
        fragment.getView().findViewById(R.id.btnSend).performClick();
    }

    private static boolean sendEnabled(ChatFragment fragment) {
        return fragment.getView().findViewById(R.id.btnSend).isEnabled();
    }

    /** Answers each request, read whole, with the next raw HTTP reply and closes the connection. */
    private static ServerSocket cannedServer(String... replies) throws Exception {
        // Loopback only, with a backlog of 10 pending connections.
        ServerSocket socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            for (String reply : replies) {
                try (Socket s = socket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    int length = 0;
                    // Headers are read up to the blank line; only Content-Length is kept.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        if (line.toLowerCase(Locale.US).startsWith("content-length:")) {
                            // substring(15) drops "content-length:", which is 15 characters long,
                            // leaving the number.
                            length = Integer.parseInt(line.substring(15).trim());
                        }
                    }
                    // The request body is read past before replying, so the client has finished
                    // writing before the response comes.
                    in.skip(length);
                    // The reply is written raw, and closing the socket at the end of the try marks
                    // the end of the response.
                    s.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // Any I/O error ends the thread, for example once the test closes the server
                    // socket.
                    return;
                }
            }
        });
        // A daemon thread does not keep the JVM alive when some canned replies are never
        // requested.
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    private void sendAndWaitForTheStoredReply(ChatFragment fragment, String text) throws Exception {
        send(fragment, text);
        // Waits for a complete, non-empty reply and then for both rows to be stored.
        waitFor(() -> fragment.adapter.getItemCount() == 2 && !fragment.replyStreaming && !message(fragment, 0).content.isEmpty());
        waitFor(() -> storedMessages().size() == 2);
    }

    @SuppressWarnings("unchecked")
    private static ChatMessage message(ChatFragment fragment, int index) throws Exception {
        // The adapter's message list is private, so it is read by reflection, newest first.
        Field messages = ChatFragment.MessageAdapter.class.getDeclaredField("messages");
        messages.setAccessible(true);
        return ((List<ChatMessage>) messages.get(fragment.adapter)).get(index);
    }

    private static ChatFragment.MessageAdapter.MessageViewHolder holder(ChatFragment fragment, int position) {
        RecyclerView list = fragment.messageList;
        // Without a measure and a layout pass the RecyclerView binds no holders, and
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return (ChatFragment.MessageAdapter.MessageViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private static String shownText(ChatFragment fragment, int position) {
        return ((TextView) holder(fragment, position).messageText).getText().toString();
    }

    /**
     * Reads messages of the first session getAll returns, which is the test's only one, and an
     * empty list when no session exists yet.
     */
    private List<ChatMessage> storedMessages() throws Exception {
        return db(() -> {
            List<ChatSummary> chats = database().getChatSessionDao().getAll();
            return chats.isEmpty() ? new ArrayList<ChatMessage>()
                    : database().getMessageDao().getBySessionId(chats.get(0).sessionID);
        });
    }
}
