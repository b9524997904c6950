package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Editable;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import chat.ai.assistant.gpt.chatbot.AppDatabase;
import chat.ai.assistant.gpt.chatbot.LiveDataHolder;
import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.data.model.ChatMessage;
import chat.ai.assistant.gpt.chatbot.data.model.ChatSession;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeBatch;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeIndex;
import chat.ai.assistant.gpt.chatbot.ui.activity.ChatSessionActivity;
import chat.ai.assistant.gpt.chatbot.utils.MyLinearLayoutManager;
import chat.ai.assistant.gpt.chatbot.utils.MyRecyclerView;
import chat.ai.assistant.gpt.chatbot.utils.ImageUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ChatFragment extends Fragment implements TextToSpeech.OnInitListener {

    public MyRecyclerView messageList;
    ChatAdapter adapter;
    private EditText inputField;
    private MyLinearLayoutManager layoutManager;
    private TextToSpeech tts;
    FirebaseAnalytics analytics;
    ChatSession chatSession;
    AiAssistant assistant;

    boolean isBusy = false;
    boolean darkTheme = false;
    ImageView helpIcon = null;
    private ImageView premiumBadge = null;

    private boolean isWordSeparator(char c) {
        return c == ' ' || c == ',' || c == ':' || c == ';' || c == '，' ||
                c == '：' || c == '；' || c == '、';
    }

    private boolean isSentenceEnd(char c) {
        return c == '\n' ||
                c == '.' || c == '?' || c == '!' ||
                c == '。' || c == '？' || c == '！' ||
                c == '।' || c == '။' || c == '։' ||
                c == '།' || c == '۔';
    }


    /**
     * Saves the message off the UI thread. If no session exists yet, it first creates one so the
     * message can be stored under that session's id.
     */
    final void persistMessage(ChatMessage msg) {
    AppDatabase.databaseExecutor.execute(new Runnable() {
        @Override
        public void run() {
            // The fragment may have detached before this task runs; without an activity there is
            // no context for the database.
            if (getActivity() == null) return;
            TreeBatch td = AppDatabase.getDatabase(getActivity().getApplicationContext()).getThirdDao();
            TreeIndex sd = AppDatabase.getDatabase(getActivity().getApplicationContext()).getSecondDao();

            if (chatSession == null) {
                chatSession = new ChatSession(assistant.id, "", msg.text, "", false, "", "", System.currentTimeMillis());
                // The session must be inserted first because its generated id is needed for the
                // message's sessionId below.
                long createdSessionId = sd.keyOf(chatSession);
                chatSession.id = createdSessionId;
                isBusy = true;

                // View updates must run on the UI thread, not on the database executor.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAssistantIcons();
                        LiveDataHolder.getInstance().setValue(null);
                    }
                });
            } else {
                chatSession.lastMessage = msg.text;
                chatSession.updatedAt = System.currentTimeMillis();
                sd.detach(chatSession);
                isBusy = true;
            }

            msg.sessionId = chatSession.id;
            long insertedId = td.idOf(msg);
            msg.id = insertedId;
        }
    });
}

    /** Insert text at cursor in input field. */
    private void insertText(String text) {
        int cursorPos = inputField.getSelectionEnd();
        Editable editable = inputField.getText();
        editable.insert(cursorPos, text);
        inputField.setText(editable);
        // Places the caret after the inserted text. For example, with the cursor at 3 and "ab"
        // inserted, the selection becomes 5.
        inputField.setSelection(cursorPos + text.length());
    }

    /** Check if first item in RecyclerView is visible */
    private boolean isFirstItemVisible() {
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        // True only when item 0 is laid out and its bottom edge sits exactly at the list's height.
        return firstVisibleItemPosition == 0 &&
                layoutManager.findViewByPosition(firstVisibleItemPosition).getBottom() == messageList.getHeight();
    }

    public static ChatFragment newInstance(AiAssistant ai, ChatSession chatSession,
                                           String message, boolean isPrivate) {
        ChatFragment fragment = new ChatFragment();
        Bundle bundle = new Bundle();
        // These keys are the names the arguments are stored under. Any code reading them must use
        // the same strings.
        bundle.putParcelable("ai", ai);
        bundle.putParcelable("chatSession", chatSession);
        bundle.putString("forwardMessage", message);
        bundle.putBoolean("isPrivate", isPrivate);
        fragment.setArguments(bundle);
        return fragment;
    }

    /** Show a bottom sheet to pick an assistant to forward the message to.
     *  @param message The message to forward
     */
    private void showSessionPicker(ChatMessage message) {
        AiSelectBottomSheet sheet = AiSelectBottomSheet
                .newInstance(getString(R.string.event_chat_session_fragment));
        sheet.setListener(new AiSelectBottomSheet.SelectionListener() {
            @Override
            public void onDismiss() {
                // No action needed on dismiss
            }

            @Override
            public void onSelected(long sessionId) {
                // Picking the current assistant puts the text back in the input field instead of
                // opening a new screen.
                if (sessionId != assistant.id) {
                    startActivity(new Intent(getActivity(), ChatSessionActivity.class)
                            .putExtra("aiID", sessionId)
                            .putExtra("message", message.text)
                            .putExtra("source", getString(R.string.event_chat_session_fragment)));
                } else {
                    inputField.setText(message.text);
                }
            }
        });
        sheet.show(getActivity().getSupportFragmentManager(), "");
    }

    /**
     * Sends the user's typed message to the assistant.
     */
    private void sendMessage(boolean isSot) {
        // Whitespace-only input trims to empty and is rejected here.
        String userMessage = inputField.getText().toString().trim();
        // Ensure the user has typed a message
        if (userMessage.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.message_input_empty), Toast.LENGTH_LONG).show();
            return;
        }

        if (validateInput(userMessage)) {
            return;
        }

        if (checkRateLimit()) {
            return;
        }

        if (!ImageUtils.isAllowed(getActivity(), true)) {
            return;
        }

        ChatMessage newMessage;
        // Check if this is a new conversation or an existing one
        if (chatSession != null) {
            newMessage = new ChatMessage("user", userMessage, System.currentTimeMillis(), chatSession.id, assistant.id);
        } else {
            // -1L marks a message with no session yet. persistMessage replaces it with the new
            // session's id before insertion.
            newMessage = new ChatMessage("user", userMessage, System.currentTimeMillis(), -1L, assistant.id);
        }

        inputField.setText("");
        // Hide keyboard
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);

        adapter.addMessage(newMessage);
        // Messages are written to the database only when darkTheme is false. Otherwise they exist
        // only in the adapter.
        if (!darkTheme) {
            persistMessage(newMessage);
        }
        ChatMessage emptyAiMessage;
        if (chatSession != null) {
            emptyAiMessage = new ChatMessage("assistant", "", System.currentTimeMillis(), chatSession.id, assistant.id);
        } else {
            emptyAiMessage = new ChatMessage("assistant", "", System.currentTimeMillis(), -1L, assistant.id);
        }
        // Empty assistant placeholder. Its adapter index is passed on so the reply can fill this
        // row in place.
        int lastMessageIndex = adapter.addMessage(emptyAiMessage);
        // Runs on the UI thread 50 ms later, after this method has returned.
        messageList.postDelayed(new Runnable() {
            @Override
            public void run() {
                showWaitingDots();
            }
        }, 50L);
        disableInputs();
        sendMessageRequest(getMessagePage(1), isSot, emptyAiMessage, lastMessageIndex);

        Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.event_key_type_voice_chat), "false");
        analytics.logEvent(getString(R.string.event_chat), bundle);
    }

    private void toggleSpeech(ImageView iconView, ChatMessage message, boolean isTranslation) {
        // Keeps the previously tapped icon so the check below can tell a repeat tap from a tap on
        // a different message.
        premiumBadge = helpIcon;
        helpIcon = iconView;
        UtteranceProgressListener progressListener =
                new TtsProgressListener(ChatFragment.this, message, isTranslation);
        if (tts != null) {
            if (tts.isSpeaking()) {
                tts.stop();
                // Tapping the icon that is already playing only stops playback
                if (premiumBadge == null || !premiumBadge.equals(iconView)) {
                    speakText(message.text, progressListener, true);
                }
            } else {
                speakText(message.text, progressListener, true);
            }
        } else {
            // Create the engine and speak once it is ready
            tts = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        speakText(message.text, progressListener, true);
                    }
                }
            });
        }
    }

}
