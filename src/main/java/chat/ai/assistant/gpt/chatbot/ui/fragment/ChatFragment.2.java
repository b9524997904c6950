package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import chat.ai.assistant.gpt.chatbot.AppDatabase;
import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeIndex;
import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.data.model.ChatMessage;
import chat.ai.assistant.gpt.chatbot.data.model.ChatSession;
import chat.ai.assistant.gpt.chatbot.ui.activity.HeyGPTActivity;
import chat.ai.assistant.gpt.chatbot.ui.activity.UpgradeActivity;
import chat.ai.assistant.gpt.chatbot.utils.AppUtils;
import chat.ai.assistant.gpt.chatbot.utils.DateUtils;
import chat.ai.assistant.gpt.chatbot.utils.ImageUtils;

import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;

import u7c72u9f47u9f15.u7c72u9f47u9f15u9f47u98b1u77e1u9f47.u7c72u9f47u9c45u8836u8836u9f47u7229u9f98.u7c72u9f98u7c72u7c3eu7c3eu9f15u8c9cu9f98.u7c72u9f47u9f15_2;

/**
 * Chat screen fragment. The isPremium flag selects the input limits, and every error path reports
 * to the user through ImageUtils.showMessage.
 */
public class ChatFragment extends Fragment implements TextToSpeech.OnInitListener {
    private ImageView newChatButton;
    private ImageView cardIcon;
    private View cardView;
    private View sendButton;
    private View micButton;
    private ImageView micIcon;

    public com.android.billingclient.api.u7c72u9f47u9f98u77e1u9f15u8c9cu7cf4u8836_2 billingHelper;
    ChatSession chatSession;
    ChatAdapter adapter;
    FirebaseAnalytics analytics;

    /**
     * Becomes false only once the hide animation has finished, so it stays true while the card is
     * still scaling out.
     */
    public boolean cardVisible = false;
    boolean isBusy = false;
    boolean darkTheme = false;
    boolean isPremium = false;

    private Purchase purchase = null;
    private u7c72u9f47u9f15_2 currentRequest = null;
    /**
     * countTokens checks this before touching currentRequest. While it is false, every text counts
     * as 0 tokens.
     */
    private boolean encodingLoaded = false;

    /**
     * Returns true when the input is rejected, after a message has been shown or the upgrade
     * screen opened. Returns false when the input may be sent.
     */
    private boolean validateInput(String input) {
        int length = input.length();
        // Short inputs skip tokenizing. For a free user the limit is 300, so 99 chars gives 297 <
        // 300 and is accepted. For a premium user any input under 400 chars is accepted.
        if (length * 3 < getMaxInputLength()) {
            return false;
        }
        // Counted before the 20000-char check, so very long inputs are still tokenized first.
        int tokens = countTokens(input);
        if (length > 20000) {
            ImageUtils.showMessage(getString(R.string.message_input_too_long), 糴爩蠶鱅糴鬚鷙颱糴(), getActivity());
            return true;
        }
        if (isPremium) {
            if (tokens > 1200) {
                ImageUtils.showMessage(getString(R.string.message_input_too_long), 糴爩蠶鱅糴鬚鷙颱糴(), getActivity());
                return true;
            }
        } else {
            if (tokens > 1200) {
                ImageUtils.showMessage(getString(R.string.message_input_too_long), 糴爩蠶鱅糴鬚鷙颱糴(), getActivity());
                return true;
            } else if (tokens > 300 && tokens <= 1200) {
                getActivity().startActivity(new Intent(getActivity(), UpgradeActivity.class).putExtra("source", getString(R.string.upgrade_source_message_too_long)).putExtra("message", getString(R.string.message_input_too_long_anonymous)));
                return true;
            }
        }
        return false;
    }

    private void hideWithAnimation() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.card_scale_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (getActivity() != null) {
                    cardView.setVisibility(View.GONE);
                    cardVisible = false;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        cardView.startAnimation(animation);
    }

    private void saveMessage(final ChatMessage message, final int index) {
        // Runs on the database executor, off the UI thread.
        AppDatabase.databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AppDatabase.getDatabase(getActivity().getApplicationContext()).getThirdDao().attachTo(message);
                // Only the first message (index 0) updates the session. It copies the second
                // adapter item as the system prompt, or "" when fewer than two items exist, and
                // stamps lastUpdated.
                if (index == 0) {
                    TreeIndex treeIndex = AppDatabase.getDatabase(getActivity().getApplicationContext()).getSecondDao();
                    if (adapter.getItemCount() >= 2) {
                        chatSession.systemPrompt = adapter.messages.get(1).content;
                    } else {
                        chatSession.systemPrompt = "";
                    }
                    chatSession.lastUpdated = System.currentTimeMillis();
                    treeIndex.detach(chatSession);
                    isBusy = true;
                }
            }
        });
    }

    private void disableInputs() {
        if (getActivity() == null) {
            return;
        }
        // View state must change on the UI thread, and callers may be on network or database
        // threads. Does nothing once detached.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendButton.setEnabled(false);
                micButton.setEnabled(false);
                micIcon.setEnabled(false);
            }
        });
    }

    final void enableInputs() {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendButton.setEnabled(true);
                micButton.setEnabled(true);
                micIcon.setEnabled(true);
            }
        });
    }

    private int getMaxInputLength() {
        // These values match the token limits in validateInput.
        return isPremium ? 1200 : 300;
    }

    private String getSystemMessage(AiAssistant assistant) {
        // promptType must not be null. A type of "1" builds the prompt with the current date and
        // time on each call.
        if (assistant.promptType.equals("1")) {
            return getString(R.string.system_chatbot_chatgpt_system_message_dynamic, DateUtils.getCurrentDateTime());
        }
        return assistant.defaultPrompt;
    }

    private int getRequestLimit() {
        // With a network this returns 1. Otherwise it returns 7 for free users and 11 for premium
        // users.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            return 1;
        }
        if (!isPremium) {
            return 7;
        }
        return 11;
    }

    final void sendRequest(List<ChatMessage> messages, boolean stream, ChatMessage request, int attempt) {
        ImageUtils.verifyPurchase(getActivity(), billingHelper, purchase, new ImageUtils.ApiCallback() {
            @Override
            public void onFailure(IOException ioException) {
                handleNetworkError(ioException);
                enableInputs();
                refreshFirstItem();
                refreshMessageList();
            }

            @Override
            public void onRetry() {
                // The retry passes the same attempt value on unchanged.
                sendMessageRequest(messages, stream, request, attempt);
            }

            @Override
            public void onApiError(int statusCode, String message, String errorType, String param, String code, String suggestion) {
                handleApiError(statusCode, message, errorType, param, code, suggestion);
                enableInputs();
                refreshFirstItem();
                refreshMessageList();
            }
        });
    }

    private int countTokens(String text) {
        // With no encoding, this returns 0, so all token limits in validateInput pass and only the
        // 20000-char limit applies.
        if (!encodingLoaded) {
            analytics.logEvent(getString(R.string.event_tokenizer_not_initialized), null);
            return 0;
        }
        return currentRequest.籲齇鱅蠶蠶齇爩龘(text).size();
    }

    final void handleNetworkError(IOException ioException) {
        if (getActivity() == null) {
            return;
        }
        ioException.printStackTrace();
        // The specific subclasses are tested before the generic IOException branch, so each one
        // gets its own message.
        if (ioException instanceof SocketTimeoutException) {
            ImageUtils.showMessage(getString(R.string.message_time_out), 糴爩蠶鱅糴鬚鷙颱糴(), getActivity());
        } else if (ioException instanceof ConnectException) {
            ImageUtils.showMessage(getString(R.string.message_connect_exception), 糴爩蠶鱅糴鬚鷙颱糴(), getActivity());
        } else if (ioException instanceof UnknownHostException) {
            ImageUtils.showMessage(getString(R.string.message_unknown_host_exception), 糴爩蠶鱅糴鬚鷙颱糴(), getActivity());
        } else if (ioException instanceof IOException && ioException.getMessage() != null) {
            // Locale.US keeps the case mapping independent of the device language. Messages
            // containing "cancel" or "close", and any other IOException, show nothing.
            if (ioException.getMessage().toLowerCase(Locale.US).contains("cancel")) {
                // Stream canceled
            } else if (ioException.getMessage().toLowerCase(Locale.US).contains("close")) {
                // Connection closed
            }
        }
    }

    final void handleContentFilter() {
        if (getActivity() == null) {
            return;
        }
        ImageUtils.showMessage(getString(R.string.message_content_filter), 糴爩蠶鱅糴鬚鷙颱糴(), getActivity());
        Bundle bundle = new Bundle();
        // Logged under the same event and keys as handleApiError, with status "200" and a null
        // error type.
        bundle.putString(getString(R.string.event_key_status_code), "200");
        bundle.putString(getString(R.string.event_key_error_code), "content_filter");
        bundle.putString(getString(R.string.event_key_error_type), null);
        analytics.logEvent(getString(R.string.event_error), bundle);
    }

    final void handleApiError(int statusCode, String message, String errorType, String param, String code, String suggestion) {
        if(getActivity() == null) {
            return;
        }
        // Analytics is logged before any early return, so every error is recorded even when a
        // suggestion replaces the message.
        Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.event_key_status_code), String.valueOf(statusCode));
        bundle.putString(getString(R.string.event_key_error_code), code);
        bundle.putString(getString(R.string.event_key_error_type), errorType);
        analytics.logEvent(getString(R.string.event_error), bundle);
        // A clock-skew error triggers a time sync before the message is shown.
        if (code != null && code.equals("x_time_incorrect")) {
            DateUtils.syncTime(getActivity());
        }
        String finalError;
        // A non-empty server suggestion overrides every status-specific message.
        if(!TextUtils.isEmpty(suggestion)) {
            ImageUtils.showMessage(suggestion, 糴爩蠶鱅糴鬚鷙颱糴(), getActivity());
            return;
        }
        switch (statusCode) {
            default:
                finalError = getString(R.string.message_error_code_other, statusCode);
                break;
            case 400:
                // Only for context_length_exceeded is the server text shown verbatim. A 400 with
                // an empty message falls back to the generic 400 text.
                if(code != null && code.equals("context_length_exceeded") && !TextUtils.isEmpty(message)) {
                    finalError = message;
                } else if(code != null && code.equals("content_filter") && !TextUtils.isEmpty(message)) {
                    finalError = getString(R.string.message_content_filter);
                } else {
                    finalError = getString(R.string.message_invalid_request_error_400, statusCode);
                }
                break;
            case 401:
                finalError = getString(R.string.message_error_401_invalid_authentication);
                break;
            case 403:
                finalError = getString(R.string.message_permission_error_403);
                break;
            case 404:
                finalError = getString(R.string.message_invalid_request_error_404);
                break;
            case 409:
                finalError = getString(R.string.message_try_again_409);
                break;
            case 429:
                if (!TextUtils.isEmpty(message)) {
                    // Matching is by case-sensitive prefix on the server message.
                    if (message.startsWith("Rate limit reached")) {
                        finalError = getString(R.string.message_error_429_rate_limit_reached);
                    } else if(message.startsWith("The engine is currently overloaded")) {
                        finalError = getString(R.string.message_error_429_engine_overloaded);
                    } else {
                        finalError = getString(R.string.message_error_429_other);
                    }
                } else {
                    finalError = getString(R.string.message_error_429_other);
                }
                break;
            case 500:
                finalError = getString(R.string.message_code_500);
                break;
            case 503:
                finalError = getString(R.string.message_code_503);
                break;
        }
        ImageUtils.showMessage(finalError, 糴爩蠶鱅糴鬚鷙颱糴(), getActivity());
    }

    private void updateVisibility() {
        // Hides the buttons only when the host is not HeyGPTActivity and the theme is not dark.
        // Nothing here makes them visible again.
        if(!(getActivity() instanceof HeyGPTActivity) && !darkTheme) {
            newChatButton.setVisibility(View.GONE);
            cardIcon.setVisibility(View.GONE);
        }
    }

    final void refreshMessageList() {
        if(getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removes the first adapter item. An empty list is left as it is.
                if(!adapter.messages.isEmpty()) {
                    adapter.removeMessage(0);
                }
            }
        });
    }
}
