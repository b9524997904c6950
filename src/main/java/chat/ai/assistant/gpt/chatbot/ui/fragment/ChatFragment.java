/*
 * Runs one chat screen: typed or recognized text is checked against token, length and daily
 * limits, then added to a newest-first adapter list with an empty assistant placeholder above it.
 * Unless the chat is private, the message is also saved through the database executor. The request
 * carries the system prompt plus recent history trimmed to a token allowance, and the streamed
 * response goes to ChatStreamCallback along with the placeholder and its index. The
 * package-private final helpers here undo or finish that pending state and can be called from
 * other classes in the package. Replies are spoken by splitting them into engine-sized chunks
 * whose utterance ids have the form index_count, after ML Kit picks a language. The premium flag
 * is refreshed from Play Billing in onCreate and onResume and changes the history size, token
 * limits, background and avatar loading.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.ui.activity.UpgradeActivity;
import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.data.model.ChatMessage;
import chat.ai.assistant.gpt.chatbot.data.model.ChatSession;
import chat.ai.assistant.gpt.chatbot.utils.AppUtils;
import chat.ai.assistant.gpt.chatbot.utils.ConstantStrings;
import chat.ai.assistant.gpt.chatbot.utils.ImageUtils;
import chat.ai.assistant.gpt.chatbot.utils.MyLinearLayoutManager;
import chat.ai.assistant.gpt.chatbot.utils.MyRecyclerView;

import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import chat.ai.assistant.gpt.chatbot.AppDatabase;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeIndex;
import chat.ai.assistant.gpt.chatbot.ui.activity.HeyGPTActivity;
import chat.ai.assistant.gpt.chatbot.utils.DateUtils;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import com.knuddels.jtokkit.Encodings;
import com.knuddels.jtokkit.api.Encoding;
import com.knuddels.jtokkit.api.EncodingRegistry;
import com.knuddels.jtokkit.api.EncodingType;
import android.content.Context;
import android.speech.tts.UtteranceProgressListener;
import android.text.Editable;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import chat.ai.assistant.gpt.chatbot.LiveDataHolder;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeBatch;
import chat.ai.assistant.gpt.chatbot.ui.activity.ChatSessionActivity;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.Animatable;
import android.view.LayoutInflater;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentificationOptions;
import com.google.mlkit.nl.languageid.LanguageIdentifier;
import chat.ai.assistant.gpt.chatbot.ImageCache;
import chat.ai.assistant.gpt.chatbot.utils.BillingHelper;
import chat.ai.assistant.gpt.chatbot.utils.PictureFiles;
import java.io.File;
import android.content.BroadcastReceiver;
import android.os.Build;
import android.os.Environment;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;
import chat.ai.assistant.gpt.chatbot.ui.activity.VoiceChatSettingsActivity;
import java.net.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import android.Manifest;
import android.content.pm.PackageManager;
import androidx.fragment.app.FragmentActivity;
import chat.ai.assistant.gpt.chatbot.utils.PermissionDialogs;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import core.net.api.client.service.ApiClient;
import core.net.api.client.service.Policy;
import core.net.api.client.service.StatusCallback;
import core.service.connection.Connector;
import android.graphics.drawable.Drawable;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import chat.ai.assistant.gpt.chatbot.ui.activity.AIManagerActivity;
import chat.ai.assistant.gpt.chatbot.utils.ClipboardUtils;
import chat.ai.assistant.gpt.chatbot.utils.ShareUtils;

/**
 * Chat screen fragment. The isPremium flag selects the input limits, and every error path reports
 * to the user through ImageUtils.showMessage.
 *
 * Chat screen fragment. It implements TextToSpeech.OnInitListener, so it can be registered as the
 * init callback of a TextToSpeech engine.
 *
 * Chat screen for one session and assistant: reads replies aloud through TextToSpeech, detects
 * their language with ML Kit and refreshes premium state from Play Billing.
 *
 * This fragment shows one chat session: the message list, the input field, the session menu and a
 * speech-recognition card. The text-to-speech engine created in onCreateView reports readiness
 * through this class as its OnInitListener.
 */
public class ChatFragment extends Fragment implements TextToSpeech.OnInitListener{

    ViewGroup rootContainer;
    FirebaseAnalytics analytics;
    public TextView titleView;
    public MyRecyclerView messageList;
    private MyLinearLayoutManager layoutManager;
    /**
     * Initial backing list handed to the adapter. After setMessages runs in onCreateView the
     * adapter holds the loaded list instead, so code that needs the current rows reads
     * adapter.messages, not this field.
     */
    private List<ChatMessage> messages;
    private EditText inputField;
    /**
     * Its list is the basis of all position math here: while newestFirst is true, index 0 is the
     * newest item, which is where sendMessage puts the reply placeholder.
     */
    MessageAdapter adapter;
    /**
     * Created in onCreateView with this fragment as its init listener, created again by
     * toggleSpeech only if it is null, and stopped and shut down in onDestroy.
     */
    private TextToSpeech tts;
    private View privateEmptyInfo;
    private View sendButton;
    private ImageView sendIcon;
    private ImageView menuButton;
    /**
     * Reused for every recognition. startVoiceInput and the language dialog overwrite its
     * EXTRA_LANGUAGE before it is used.
     */
    private Intent speechIntent;
    private TextView localeText;
    private TextView statusText;
    /**
     * Set in onResume from the stored speech language, with the auto value mapped to the device
     * default locale, and changed by the language dialog.
     */
    private Locale speechLocale;
    private SpeechRecognizer speechRecognizer;
    private View voiceChatButton;
    /**
     * Built in onCreateView with a 0.2 confidence threshold; speakText does nothing while it is
     * null, and onDestroy closes it.
     */
    private LanguageIdentifier languageIdentifier;
    AiAssistant assistant;
    ChatSession chatSession;
    private String systemMessage;
    private View modelButton;
    private ImageView newChatButton;
    /**
     * Reread from settings in onResume; binding and hideWaitingDots keep the per-message toolbar
     * hidden while it is true.
     */
    private boolean hideMessageToolbar;
    private EncodingRegistry encodingRegistry;
    /**
     * A Play Billing client built and connected in onCreate; onResume queries subscriptions only
     * when it reports ready, and the value is passed to every verifyPurchase call.
     */
    public BillingClient billingHelper;
    private ApiClient apiClient;
    /**
     * Set true by showCardWithAnimation and back to false only when the hide animation ends;
     * onEndOfSpeech and the error handler start hiding only while it is true.
     */
    public boolean speechCardVisible = false;
    /**
     * Drives addMessage and replaceMessage and both layout listeners in the view holder. While it
     * is true, the placeholder sits at index 0, which showWaitingDots, hideWaitingDots and
     * removePlaceholder act on.
     */
    private boolean newestFirst = true;
    private boolean isSpeaking = false;
    /**
     * Set by every database task that writes the session; onPause uses it to refresh the chat list
     * even when the draft has not changed.
     */
    boolean sessionChanged = false;
    boolean hasUpdated = false;
    /**
     * The draft last loaded from or written to the session; onPause writes only when the input
     * differs from it.
     */
    private String savedDraft = "";
    /**
     * Starts from AppUtils.isPremium in onCreate and is overwritten by each subscription query
     * result. It picks the token limit, the history size, background loading and avatar decoding.
     */
    boolean isPremium = false;
    /**
     * Purchase returned by the last subscription query, passed as is to every verifyPurchase call.
     */
    private Purchase pendingPurchase = null;
    /**
     * toggleSpeech moves the current icon here before recording the new one, so stopTintAnimations
     * can reset both the icon that was playing and the one just tapped.
     */
    private ImageView previousTtsIcon = null;
    ImageView currentTtsIcon = null;
    /**
     * When true, the request body gets the stream flag, the authorized request gets one more
     * header, and the reply text listener may compensate scrolling.
     */
    boolean streamMode = true;
    boolean autoPlay = true;
    /**
     * soundEnabled gates speakMessage and autoSendSpeech decides whether recognized speech is sent
     * or only inserted; both, with autoPlay, are reread on every onResume.
     */
    boolean soundEnabled = true;
    private boolean autoSendSpeech = true;
    /**
     * The language replies are read aloud in: either the "auto" value from resources or a
     * language tag passed to Locale.forLanguageTag.
     */
    private String voiceResponseLanguage = "0";
    /**
     * While true, binding starts or stops each row's speech icon animation according to
     * message.animating; stopTintAnimations sets it back to false.
     */
    boolean ttsPlaying = false;
    /**
     * One of the four conditions the message text layout listener needs before it adjusts the
     * scroll for a growing reply.
     */
    boolean replyStreaming = false;
    private Encoding encoding = null;
    /**
     * countTokens checks this before touching encoding. While it is false, every text counts
     * as 0 tokens.
     */
    private boolean encodingLoaded = false;
    /**
     * Read once in onCreateView and sent as the model value in every request body.
     */
    private String modelId = "";
    /**
     * Latest call enqueued by sendMessageRequest; onDestroy clears this reference.
     */
    private Call chatCall = null;
    private View speechCard;
    /**
     * Set from the ARG_IS_PRIVATE argument: a private chat stores no messages and no draft.
     */
    boolean isPrivate = false;
    /**
     * Matches the literal key newInstance stores the session under.
     */
    private static final String ARG_CHAT_SESSION = "chatSession";
    private static final String ARG_IS_PRIVATE = "isPrivate";
    /**
     * Request code checked in onActivityResult; a RESULT_OK for it deletes the shown messages and
     * finishes the activity.
     */
    private static final int REQUEST_DELETE_AND_CLOSE = 3001;
    private TextView caption;
    private String assistantName = "";
    private ImageView backgroundImage;
    /**
     * Handed to the layout manager so adapter position 0 is drawn at the bottom; also decides
     * whether messages loaded from the database get reversed.
     */
    private boolean reverseLayout = true;
    private OkHttpClient httpClient;
    /**
     * Forwarded text from the "forwardMessage" argument, inserted into the input once in
     * onCreateView.
     */
    private String pendingText;
    private Connector connector = null;
    private boolean ttsReady = false;
    boolean waitingResponse = false;

    public ChatFragment() {
        new Handler(Looper.getMainLooper());
    }

    // system message first, then the given messages in reverse order
    private JSONArray buildMessagesJson(List<ChatMessage> list) throws JSONException {
        JSONArray arr = new JSONArray();
        JSONObject sys = new JSONObject();

        sys.put("role", "system");
        sys.put("content", getSystemMessage(assistant));
        arr.put(sys);

        // Callers pass the adapter's newest-first slice, so walking it backwards puts the oldest
        // kept message right after the system entry and the newest last; e.g. [user2, ai1, user1]
        // becomes system, user1, ai1, user2.
        for (int i = list.size() - 1; i >= 0; i--) {
            JSONObject entry = new JSONObject();
            entry.put("role", list.get(i).role);
            entry.put("content", list.get(i).content);
            arr.put(entry);
        }
        return arr;
    }

    private JSONArray buildTrimmedMessagesJson(List<ChatMessage> list) throws JSONException {
        // The history budget is the input limit plus 50; e.g. a free user gets 300 + 50 = 350
        // tokens, a premium user 1250.
        final int allowance = getMaxInputTokens() + 50;

        // quick estimate
        int charCount = 0;
        for (ChatMessage msg : list) {
            charCount += msg.content.length();
        }
        // Assumes at most three tokens per character: 116 characters in total give 348 < 350 and
        // the whole list is sent for a free user without tokenizing, while 117 give 351 and take
        // the counting path.
        if (charCount * 3 < allowance) {
            return buildMessagesJson(list);
        }

        int tokenCount = 0;
        List<ChatMessage> subset = new ArrayList<>();

        // Counting starts at index 0, the newest message, so the oldest ones are dropped when the
        // budget runs out. Each message costs 5 tokens of overhead plus its content; contents of
        // 100, 200 and 80 tokens give running totals 105, 310 and 395, so only the first two fit
        // under 350.
        for (ChatMessage msg : list) {
            tokenCount += 4;
            tokenCount += 1;
            tokenCount += countTokens(msg.content);
            // The message that crosses the budget is left out together with every message after
            // it, even if a later one is short enough to fit.
            if (tokenCount > allowance) {
                break;
            }
            subset.add(msg);
        }

        return buildMessagesJson(subset);
    }

    /**
     * Returns indices startIndex up to the history limit; e.g. with 20 items a free user's
     * getMessagePage(1) gives indices 1 to 6, six messages. Callers pass 1 so the empty
     * placeholder at index 0 is not sent as history.
     */
    private List<ChatMessage> getMessagePage(int startIndex) {
        int total = adapter.getItemCount();
        int endIndex = Math.min(total, getHistoryLimit());
        // Returns a view backed by adapter.messages rather than a copy, so later changes to the
        // adapter list show through it.
        return adapter.messages.subList(startIndex, endIndex);
    }

    /**
     * Builds the signed JSON payload for one reply and either enqueues it directly or, without a
     * stored auth token, goes through sendRequest. On a JSON error it undoes the pending UI state
     * set up by the caller.
     */
    private void sendMessageRequest(final List<ChatMessage> history,
            final boolean isVoice,
            final ChatMessage placeholder,
            final int messageIndex) {
        // Every step below reads settings or tokens through the activity, so nothing is sent once
        // the fragment has detached.
        if (getActivity() == null) {
            return;
        }
        JSONObject payload = new JSONObject();
        JSONObject contentObj = new JSONObject();
        try {
            long assistantId = AppUtils.getAssistantId(getActivity());
            String requestId = ImageUtils.newRequestId();

            // The outer object carries the assistant id, a fresh request id and client info, the
            // chat body goes under the body key, and the checksum is computed over this payload
            // with the same assistant and request ids.
            payload.put(ConstantStrings.getAssistantIdKey(), assistantId);
            payload.put(ConstantStrings.getRequestIdKey(), requestId);
            payload.put(ConstantStrings.getClientInfoKey(), ImageUtils.getClientInfo(getActivity()));

            contentObj.put(ConstantStrings.getModelKey(), modelId);
            if (streamMode) {
                contentObj.put(ConstantStrings.getStreamKey(), true);
            }
            // History is trimmed here, so the body never holds more history than the token budget
            // computed from the current premium flag.
            contentObj.put(ConstantStrings.getMessagesKey(), buildTrimmedMessagesJson(history));
            payload.put(ConstantStrings.getBodyKey(), contentObj);

            String checksum = ImageUtils.computeChecksum(payload, getActivity(), assistantId, requestId);
            if (!TextUtils.isEmpty(checksum)) {
                payload.put(ConstantStrings.getChecksumKey(), checksum);
            }
        } catch (JSONException e) {
            // Restores the state sendMessage left before the request: dots hidden, inputs enabled
            // and the empty placeholder removed.
            hideWaitingDots();
            enableInputs();
            removePlaceholder();
            return;
        }

        // The JSON text passes through ImageUtils.encodeBody before it becomes the body, while the
        // declared media type stays application/json.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), ImageUtils.encodeBody(payload.toString()));

        Request.Builder builder = new Request.Builder();
        builder.url(AppUtils.getServerUrl(getActivity()) + ConstantStrings.getDecodedText37());
        builder.post(body);
        addHeader(builder, ConstantStrings.getDecodedText04(), ConstantStrings.getDecodedText09());
        addHeader(builder, ConstantStrings.getDecodedText05(), ConstantStrings.getDecodedText06());
        // An empty token selects the other path, sendRequest, which runs purchase verification and
        // calls this method again from its onRetry callback.
        String authToken = AppUtils.getAuthToken(getActivity());
        if (!authToken.isEmpty()) {
            addHeader(builder, ConstantStrings.getAuthHeaderName(), (ConstantStrings.getDecodedText35() + " " + authToken).trim());
            if (streamMode) {
                addHeader(builder, ConstantStrings.getDecodedText01(), ConstantStrings.getDecodedText32());
            }
            Request request = builder.build();
            // Kept in chatCall so the fragment holds the latest call; onDestroy clears the
            // reference.
            this.chatCall = httpClient.newCall(request);
            // The callback gets this fragment and the same placeholder, index, voice flag and
            // history this method received.
            chatCall.enqueue(new ChatStreamCallback(this, placeholder, messageIndex, isVoice, history));
        } else {
            sendRequest(history, isVoice, placeholder, messageIndex);
        }
    }

    // A hidden header whose name is blank in this copy is left out of the request.
    private static void addHeader(Request.Builder builder, String name, String value) {
        if (!TextUtils.isEmpty(name)) {
            builder.addHeader(name, value);
        }
    }

    /**
     * Returns true when the send must stop; the user has then already been shown a message or the
     * upgrade screen.
     */
    private boolean checkRateLimit() {
        long lastChatTime = AppUtils.getLastResponseTime(getActivity());
        int chatCount = AppUtils.getDailyCount(getActivity());

        // A zero timestamp means no reply has been recorded yet, so the send goes ahead and the
        // count is not read further.
        if (lastChatTime == 0) {
            return false;
        }

        // Midnight today in the device time zone; Locale.US only fixes the calendar conventions.
        Calendar today = Calendar.getInstance(TimeZone.getDefault(), Locale.US);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        // A last reply before today's midnight starts a new day: the count is reset to 0 and the
        // send allowed. E.g. a reply at 23:50 yesterday with the count already at the limit still
        // lets today's first message through.
        if (lastChatTime < today.getTimeInMillis()) {
            AppUtils.setDailyCount(getActivity(), 0);
            return false;
        }

        // Premium users past their limit get an in-screen message; free users past theirs are sent
        // to UpgradeActivity instead.
        if (isPremium) {
            if (chatCount >= AppUtils.getPremiumChatLimit(getActivity())) {
                // Shown through runOnUiThread so the message is posted to the main thread.
                getActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                ImageUtils.showMessage(getString(R.string.message_rate_limited_purchased), getView(), getActivity());
                            }
                        }
                );
                return true;
            }
            return false;
        }

        if (chatCount >= AppUtils.getFreeChatLimit(getActivity())) {
            getActivity().startActivity(new Intent(getActivity(), UpgradeActivity.class).putExtra("source", getString(R.string.upgrade_source_quota_exceeded)).putExtra("message", getString(R.string.message_rate_limited)));
            return true;
        }

        return false;
    }

    /**
     * Returns true when the input is rejected, after telling the user why; false lets sendMessage
     * continue.
     */
    private boolean validateInput(String input) {
        int length = input.length();
        // Short text skips tokenizing: a free user's 99 characters give 297 < 300 and pass at
        // once. Until the encoding has loaded, countTokens returns 0, so only the 20000-character
        // cap can reject.
        if (length * 3 < getMaxInputTokens()) {
            return false;
        }
        int tokens = countTokens(input);
        // The character cap applies to every user and is checked before the token limits.
        if (length > 20000) {
            ImageUtils.showMessage(getString(R.string.message_input_too_long), getView(), getActivity());
            return true;
        }
        if (isPremium) {
            if (tokens > 1200) {
                ImageUtils.showMessage(getString(R.string.message_input_too_long), getView(), getActivity());
                return true;
            }
        } else {
            if (tokens > 1200) {
                ImageUtils.showMessage(getString(R.string.message_input_too_long), getView(), getActivity());
                return true;
            } else if (tokens > 300 && tokens <= 1200) {
                getActivity().startActivity(new Intent(getActivity(), UpgradeActivity.class).putExtra("source", getString(R.string.upgrade_source_message_too_long)).putExtra("message", getString(R.string.message_input_too_long_anonymous)));
                return true;
            }
        }
        return false;
    }

    /**
     * Visibility and speechCardVisible change only when the scale-out animation ends, and not at
     * all if the fragment has lost its activity by then.
     */
    private void hideCardWithAnimation() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.card_scale_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (getActivity() != null) {
                    speechCard.setVisibility(View.GONE);
                    speechCardVisible = false;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        speechCard.startAnimation(animation);
    }

    private void deleteStoredMessage(final ChatMessage message, final int index) {
        // Runs on the database executor, off the UI thread.
        // Its context outlives this screen.
        final Context appContext = getActivity().getApplicationContext();
        AppDatabase.databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AppDatabase.getDatabase(appContext).getMessageDao().delete(message);
                // Only the first message (index 0) updates the session. It copies the newest
                // remaining adapter item as the last message, or "" when none is left, and
                // stamps timeUpdated.
                if (index == 0) {
                    TreeIndex treeIndex = AppDatabase.getDatabase(appContext).getChatSessionDao();
                    // onDelete has already removed the row from the adapter before this task runs,
                    // so index 0 is the newest remaining message.
                    if (adapter.getItemCount() >= 1) {
                        chatSession.lastMessage = adapter.messages.get(0).content;
                    } else {
                        chatSession.lastMessage = "";
                    }
                    chatSession.timeUpdated = System.currentTimeMillis();
                    treeIndex.update(chatSession);
                    sessionChanged = true;
                }
            }
        });
    }

    /**
     * Posted through runOnUiThread so it can be called from any thread; enableInputs turns the
     * same three views back on.
     */
    private void disableInputs() {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendButton.setEnabled(false);
                voiceChatButton.setEnabled(false);
                sendIcon.setEnabled(false);
            }
        });
    }

    /**
     * Package-private and posted to the UI thread, so callbacks running on other threads can
     * restore the inputs after a reply or an error.
     */
    final void enableInputs() {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendButton.setEnabled(true);
                voiceChatButton.setEnabled(true);
                sendIcon.setEnabled(true);
            }
        });
    }

    /**
     * Used as the per-message token limit in validateInput and, plus 50, as the history budget in
     * buildTrimmedMessagesJson.
     */
    private int getMaxInputTokens() {
        return isPremium ? 1200 : 300;
    }

    private String getSystemMessage(AiAssistant assistant) {
        // key must not be null. A key of "1" builds the prompt with the current date and
        // time on each call.
        if (assistant.key.equals("1")) {
            return getString(R.string.system_chatbot_chatgpt_system_message_dynamic, DateUtils.getCurrentDateTime());
        }
        return assistant.systemMessage;
    }

    private int getHistoryLimit() {
        // Returns 7 for free users and 11 for premium users.
        if (!isPremium) {
            return 7;
        }
        return 11;
    }

    /**
     * Taken when no auth token is stored: verifyPurchase decides what happens next, and both
     * failure callbacks undo the pending placeholder, dots and disabled inputs.
     */
    final void sendRequest(List<ChatMessage> history, boolean isVoice, ChatMessage placeholder, int messageIndex) {
        ImageUtils.verifyPurchase(getActivity(), billingHelper, pendingPurchase, new ImageUtils.ApiCallback() {
            @Override
            public void onFailure(IOException ioException) {
                handleNetworkError(ioException);
                enableInputs();
                hideWaitingDots();
                removePlaceholder();
            }

            @Override
            public void onRetry() {
                // The retry passes the same messageIndex value on unchanged.
                sendMessageRequest(history, isVoice, placeholder, messageIndex);
            }

            @Override
            public void onApiError(int statusCode, String message, String errorType, String param, String code, String suggestion) {
                handleApiError(statusCode, message, errorType, param, code, suggestion);
                enableInputs();
                hideWaitingDots();
                removePlaceholder();
            }
        });
    }

    /**
     * Tokens come from the cl100k_base encoding loaded on a background thread in onCreateView;
     * each call made before it is ready also logs an analytics event.
     */
    private int countTokens(String text) {
        if (!encodingLoaded) {
            analytics.logEvent(getString(R.string.event_tokenizer_not_initialized), null);
            return 0;
        }
        return encoding.encode(text).size();
    }

    /**
     * Timeout, refused connection and unknown host each get their own message and are checked in
     * that order; other IOExceptions fall to the text checks below.
     */
    final void handleNetworkError(IOException ioException) {
        if (getActivity() == null) {
            return;
        }
        ioException.printStackTrace();
        if (ioException instanceof SocketTimeoutException) {
            ImageUtils.showMessage(getString(R.string.message_time_out), getView(), getActivity());
        } else if (ioException instanceof ConnectException) {
            ImageUtils.showMessage(getString(R.string.message_connect_exception), getView(), getActivity());
        } else if (ioException instanceof UnknownHostException) {
            ImageUtils.showMessage(getString(R.string.message_unknown_host_exception), getView(), getActivity());
        } else if (ioException instanceof IOException && ioException.getMessage() != null) {
            // Locale.US keeps the case mapping independent of the device language. Messages
            // containing "cancel" or "close" show nothing; any other IOException shows the generic error.
            if (ioException.getMessage().toLowerCase(Locale.US).contains("cancel")) {
                // Stream canceled
            } else if (ioException.getMessage().toLowerCase(Locale.US).contains("close")) {
                // Connection closed
            } else {
                ImageUtils.showMessage(getString(R.string.message_error), getView(), getActivity());
            }
        } else {
            // Reached only by an IOException whose message is null, which gets the generic error.
            ImageUtils.showMessage(getString(R.string.message_error), getView(), getActivity());
        }
    }

    /**
     * Logs the same analytics event as handleApiError, with status "200" and code
     * "content_filter", so both kinds of error are counted under one event.
     */
    final void handleContentFilter() {
        if (getActivity() == null) {
            return;
        }
        ImageUtils.showMessage(getString(R.string.message_content_filter), getView(), getActivity());
        Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.event_key_status_code), "200");
        bundle.putString(getString(R.string.event_key_error_code), "content_filter");
        bundle.putString(getString(R.string.event_key_error_type), null);
        analytics.logEvent(getString(R.string.event_error), bundle);
    }

    /**
     * Every error is logged first, so the analytics event fires even when a server suggestion
     * replaces the local message.
     */
    final void handleApiError(int statusCode, String message, String errorType, String param, String code, String suggestion) {
        if(getActivity() == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.event_key_status_code), String.valueOf(statusCode));
        bundle.putString(getString(R.string.event_key_error_code), code);
        bundle.putString(getString(R.string.event_key_error_type), errorType);
        analytics.logEvent(getString(R.string.event_error), bundle);
        // The x_time_incorrect code triggers DateUtils.syncTime in addition to the message shown
        // below.
        if (code != null && code.equals("x_time_incorrect")) {
            DateUtils.syncTime(getActivity());
        }
        String finalError;
        // A non-empty suggestion from the server is shown as it is and skips the status mapping
        // entirely.
        if(!TextUtils.isEmpty(suggestion)) {
            ImageUtils.showMessage(suggestion, getView(), getActivity());
            return;
        }
        // Placing default first does not change matching; e.g. 502 matches no case and shows the
        // "other" string with 502 filled in.
        switch (statusCode) {
            default:
                finalError = getString(R.string.message_error_code_other, statusCode);
                break;
            case 400:
                // context_length_exceeded shows the server text itself, content_filter with text
                // shows the local filter string, and any other 400 uses the generic 400 string.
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
                    // Chosen by the start of the server message; a 429 with no message uses the
                    // generic 429 string.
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
        ImageUtils.showMessage(finalError, getView(), getActivity());
    }

    private void hideAssistantIcons() {
        // Hides the buttons only when the host is not HeyGPTActivity and isPrivate is false.
        // Nothing here makes them visible again.
        if(!(getActivity() instanceof HeyGPTActivity) && !isPrivate) {
            newChatButton.setVisibility(View.GONE);
            menuButton.setVisibility(View.GONE);
        }
    }

    /**
     * Drops index 0, where sendMessage put the empty assistant message while newestFirst is true;
     * on an empty list nothing happens.
     */
    final void removePlaceholder() {
        if(getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!adapter.messages.isEmpty()) {
                    adapter.removeMessage(0);
                }
            }
        });
    }

    /**
     * Includes the full-width comma, colon and semicolon and the ideographic enumeration comma, so
     * CJK text also gets word-level breaks in splitForTts.
     */
    private boolean isWordSeparator(char c) {
        return c == ' ' || c == ',' || c == ':' || c == ';' || c == '，' ||
                c == '：' || c == '；' || c == '、';
    }

    /**
     * Newlines and the full stop, question and exclamation marks of several scripts; splitForTts
     * prefers to cut right after one of these.
     */
    private boolean isSentenceEnd(char c) {
        return c == '\n' ||
                c == '.' || c == '?' || c == '!' ||
                c == '。' || c == '？' || c == '！' ||
                c == '।' || c == '။' || c == '։' ||
                c == '།' || c == '۔';
    }


    /**
     * Package-private so other classes in the package can save a message too; all database work
     * runs on the executor, never on the caller's thread.
     */
    final void persistMessage(ChatMessage msg) {
    AppDatabase.databaseExecutor.execute(new Runnable() {
        @Override
        public void run() {
            // The fragment may have detached before this task runs; without an activity there is
            // no context for the database.
            // The activity is kept, as the fragment may detach meanwhile.
            final Activity activity = getActivity();
            if (activity == null) return;
            // The executor has four threads: a quick reply must not create a second session.
            synchronized (ChatFragment.this) {
            TreeBatch messageDao = AppDatabase.getDatabase(activity.getApplicationContext()).getMessageDao();
            TreeIndex sessionDao = AppDatabase.getDatabase(activity.getApplicationContext()).getChatSessionDao();

            // The first message of a new chat creates the session with its content as the last
            // message, and is then stored under the new session's id.
            if (chatSession == null) {
                chatSession = new ChatSession(assistant.id, "", msg.content, "", false, "", "", System.currentTimeMillis());
                long createdSessionId = sessionDao.insert(chatSession);
                chatSession.sessionID = createdSessionId;
                sessionChanged = true;

                // UI work is posted back: icons hidden for a new chat are shown again, and the
                // chats LiveData is set to null to signal a refresh.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAssistantIcons();
                        LiveDataHolder.getChats().setValue(null);
                    }
                });
            } else {
                chatSession.lastMessage = msg.content;
                chatSession.timeUpdated = System.currentTimeMillis();
                sessionDao.update(chatSession);
                sessionChanged = true;
            }

            // The id is assigned only now, so messages built with -1 before the session existed
            // get the real session id here.
            msg.sessionId = chatSession.sessionID;
            long insertedId = messageDao.insert(msg);
            msg.msgID = insertedId;
            }
        }
    });
}

    /** Insert text at cursor in input field. */
    private void insertText(String text) {
        // E.g. inserting "abc" with the cursor at 5 in "Hello world" gives "Helloabc world" with
        // the cursor moved to 8.
        int cursorPos = inputField.getSelectionEnd();
        Editable editable = inputField.getText();
        editable.insert(cursorPos, text);
        inputField.setText(editable);
        inputField.setSelection(cursorPos + text.length());
    }

    /** Check if first item in RecyclerView is visible */
    private boolean isFirstItemVisible() {
        // With the reverse layout item 0 sits at the bottom; the check passes only when it is the
        // first visible item and its bottom edge equals the list height, meaning the list shows
        // the newest message fully.
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        return firstVisibleItemPosition == 0 &&
                layoutManager.findViewByPosition(firstVisibleItemPosition).getBottom() == messageList.getHeight();
    }

    /**
     * The literal keys match ARG_CHAT_SESSION and ARG_IS_PRIVATE and the "ai" and "forwardMessage"
     * keys that onCreate reads.
     */
    public static ChatFragment newInstance(AiAssistant ai, ChatSession chatSession,
                                           String message, boolean isPrivate) {
        ChatFragment fragment = new ChatFragment();
        Bundle bundle = new Bundle();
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
    private void showForwardPicker(ChatMessage message) {
        AiSelectBottomSheet sheet = AiSelectBottomSheet
                .newInstance(getString(R.string.event_chat_session_fragment));
        sheet.setListener(new AiSelectBottomSheet.SelectionListener() {
            @Override
            public void onDismiss() {
                // No action needed on dismiss
            }

            @Override
            public void onSelected(long assistantId) {
                // Choosing another assistant opens a new ChatSessionActivity carrying the text;
                // choosing the current one replaces this input field's content with it.
                if (assistantId != assistant.id) {
                    startActivity(new Intent(getActivity(), ChatSessionActivity.class)
                            .putExtra("aiID", assistantId)
                            .putExtra("message", message.content)
                            .putExtra("source", getString(R.string.event_chat_session_fragment)));
                } else {
                    inputField.setText(message.content);
                }
            }
        });
        sheet.show(getActivity().getSupportFragmentManager(), "");
    }

    /**
     * Sends the user's typed message to the assistant.
     */
    private void sendMessage(boolean isVoice) {
        // The checks run in order: empty input, length and token limits, daily quota, then
        // ImageUtils.isAllowed, and each one returns before anything is added to the list.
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
            newMessage = new ChatMessage("user", userMessage, System.currentTimeMillis(), chatSession.sessionID, assistant.id);
        } else {
            newMessage = new ChatMessage("user", userMessage, System.currentTimeMillis(), -1L, assistant.id);
        }

        // The field is cleared only after every check has passed, so a rejected message stays in
        // the input for editing.
        inputField.setText("");
        // Hide keyboard
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);

        // With newestFirst the user message goes to index 0, and the placeholder added next pushes
        // it to index 1.
        adapter.addMessage(newMessage);
        // Messages are written to the database only when isPrivate is false. Otherwise they exist
        // only in the adapter.
        if (!isPrivate) {
            persistMessage(newMessage);
        }
        ChatMessage emptyAiMessage;
        if (chatSession != null) {
            emptyAiMessage = new ChatMessage("assistant", "", System.currentTimeMillis(), chatSession.sessionID, assistant.id);
        } else {
            emptyAiMessage = new ChatMessage("assistant", "", System.currentTimeMillis(), -1L, assistant.id);
        }
        // The value is the list size after insertion; speakMessage and replaceMessage use it to
        // find the placeholder counted from the end.
        int lastMessageIndex = adapter.addMessage(emptyAiMessage);
        // Delayed by 50 ms so the placeholder row exists in the layout before showWaitingDots
        // looks up position 0.
        messageList.postDelayed(new Runnable() {
            @Override
            public void run() {
                showWaitingDots();
            }
        }, 50L);
        disableInputs();
        // The slice starts at 1, so the user message just added is the newest history entry and
        // the empty placeholder is left out.
        sendMessageRequest(getMessagePage(1), isVoice, emptyAiMessage, lastMessageIndex);

        Bundle bundle = new Bundle();
        // Typed messages log the chat event with the voice flag "false"; the speech path logs
        // "true".
        bundle.putString(getString(R.string.event_key_type_voice_chat), "false");
        analytics.logEvent(getString(R.string.event_chat), bundle);
    }

    /**
     * autoContinue goes to TtsProgressListener together with the message; speakText is always
     * called with interrupt true, so a new request flushes anything queued.
     */
    private void toggleSpeech(ImageView iconView, ChatMessage message, boolean autoContinue) {
        previousTtsIcon = currentTtsIcon;
        currentTtsIcon = iconView;
        UtteranceProgressListener progressListener =
                new TtsProgressListener(ChatFragment.this, message, autoContinue);
        if (tts != null) {
            if (tts.isSpeaking()) {
                tts.stop();
                // Tapping the icon that is already playing only stops playback
                if (previousTtsIcon == null || !previousTtsIcon.equals(iconView)) {
                    speakText(message.content, progressListener, true);
                }
            } else {
                speakText(message.content, progressListener, true);
            }
        } else {
            // Create the engine and speak once it is ready
            tts = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        speakText(message.content, progressListener, true);
                    }
                }
            });
        }
    }

    /**
     * Send path for recognized speech: the same checks as typed input except the empty check,
     * since onResults passes only non-blank text, and the input field is left untouched when
     * sending.
     */
    private void sendMessage(String text, boolean isVoice) {
        if (getActivity() == null) return;

        if (validateInput(text)) return;
        if (checkRateLimit()) return;
        if (!ImageUtils.isAllowed(getActivity(), true)) return;

        if (autoSendSpeech) {
            ChatMessage msg;
            if (chatSession != null)
                msg = new ChatMessage("user", text, System.currentTimeMillis(), chatSession.sessionID, assistant.id);
            else msg = new ChatMessage("user", text, System.currentTimeMillis(), -1, assistant.id);

            adapter.addMessage(msg);

            if (!isPrivate) persistMessage(msg);

            ChatMessage emptyAiMessage;
            if (chatSession != null)
                emptyAiMessage = new ChatMessage("assistant", "", System.currentTimeMillis(), chatSession.sessionID, assistant.id);
            else emptyAiMessage = new ChatMessage("assistant", "", System.currentTimeMillis(), -1, assistant.id);

            final int newMsgIndex = adapter.addMessage(emptyAiMessage);

            messageList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showWaitingDots();
                }
            }, 50);

            disableInputs();

            // Same history slice as typed messages: the placeholder at index 0 is excluded.
            sendMessageRequest(getMessagePage(1), isVoice, emptyAiMessage, newMsgIndex);

            Bundle bundle = new Bundle();
            bundle.putString(getString(R.string.event_key_type_voice_chat), "true");
            analytics.logEvent(getString(R.string.event_chat), bundle);
        } else {
            // With autoSendSpeech off, nothing is sent and the text only goes into the input
            // field.
            insertText(text);
        }
    }

    /**
     * Can be called from any thread, because the body is posted to the main looper before it
     * touches views. Each icon's drawable must be an Animatable, or the cast throws. msg.animating
     * and ttsPlaying are reset only when at least one icon field is non-null.
     */
    final void stopTintAnimations(final ChatMessage msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;

                if (currentTtsIcon != null) {
                    Animatable animatable = (Animatable) currentTtsIcon.getDrawable();
                    if (animatable.isRunning()) {
                        animatable.stop();

                        if (!isPrivate) {
                            currentTtsIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.message_toolbar_icon_light)));
                        } else {
                            currentTtsIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.message_toolbar_icon_dark)));
                        }
                    }

                    msg.animating = false;
                    ttsPlaying = false;
                }

                if (previousTtsIcon != null) {
                    Animatable animatable = (Animatable) previousTtsIcon.getDrawable();
                    if (animatable.isRunning()) {
                        animatable.stop();

                        if (!isPrivate) {
                            previousTtsIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.message_toolbar_icon_light)));
                        } else {
                            previousTtsIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.message_toolbar_icon_dark)));
                        }
                    }

                    msg.animating = false;
                    ttsPlaying = false;
                }
            }
        });
    }

    /**
     * Reverses the utterance id format used by speakText: "2_5" gives {2, 5}, the part index and
     * the part count. An id without an underscore throws at fields[1], and non-digits throw
     * NumberFormatException.
     */
    final int[] parseIndexPair(final String text) {
        final int[] pair = new int[2];
        final String[] fields = text.split("_");
        pair[0] = Integer.parseInt(fields[0]);
        pair[1] = Integer.parseInt(fields[1]);
        return pair;
    }

    /**
     * Acts only on the view at adapter position 0, the placeholder while newestFirst is true; if
     * that row is not laid out yet nothing changes.
     */
    private void showWaitingDots() {
        final View item = layoutManager.findViewByPosition(0);
        if (item == null) return;

        final TextView dotView = item.findViewById(R.id.tvWaitingDot);
        if (dotView != null) dotView.setVisibility(View.VISIBLE);

        final View toolbarLayout = item.findViewById(R.id.layoutMessageToolbar);
        if (toolbarLayout != null) {
            toolbarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * deleteSession picks the wording for deleting the whole conversation or only clearing its
     * history; the confirm button hands the same flag to ClearDialogClickListener, and cancel only
     * closes the dialog.
     */
    private void showDeleteDialog(boolean deleteSession) {
        new MaterialAlertDialogBuilder(getActivity()).setTitle(getString(deleteSession ? R.string.title_delete_conversation : R.string.title_clear_chat_history)).
                setMessage(getString(deleteSession ? R.string.message_delete_chat_session : R.string.message_clear_chat_history)).
                setPositiveButton(getString(R.string.title_confirm), new ClearDialogClickListener(this, deleteSession)).setNegativeButton(getString(R.string.title_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    /**
     * Focus and the keyboard are requested after the show_soft_input_delay interval and skipped if
     * the fragment has detached by then.
     */
    private void focusInputField() {
        inputField.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;

                inputField.setFocusable(true);
                inputField.setFocusableInTouchMode(true);
                inputField.requestFocus();
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(inputField, 0);
            }
        }, getActivity().getResources().getInteger(R.integer.show_soft_input_delay));
    }

    /**
     * These icons appear only outside HeyGPTActivity and only when isPrivate is false.
     */
    private void showAssistantIcons() {
        if (!(getActivity() instanceof HeyGPTActivity)) {
            if (!isPrivate) {
                newChatButton.setVisibility(View.VISIBLE);
                menuButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * position is the adapter position read when the row was long-pressed or its more button
     * tapped.
     */
    private void showMessageMenu(final int position, final ChatMessage message, final ImageView icon) {
        MessageOptionsFragment sheet = MessageOptionsFragment.newInstance(message, isPrivate);
        sheet.setListener(new MessageOptionsFragment.Listener() {
            @Override
            public void onVoiceResponse() {
                // Speaking from the menu passes autoContinue false, the same as tapping the row's
                // speech icon.
                toggleSpeech(icon, message, false);
            }

            @Override
            public void onSendToInput() {
                insertText(message.content);
            }

            @Override
            public void onDelete() {
                // position is the one captured when the menu was opened. The removal is saved only
                // when isPrivate is false.
                adapter.removeMessage(position);

                if (!isPrivate) {
                    deleteStoredMessage(message, position);
                }
            }

            @Override
            public void onForward() {
                showForwardPicker(message);
            }
        });

        sheet.show(getActivity().getSupportFragmentManager(), "");
    }

    /**
     * A blank or unchanged title only closes the dialog; a new title updates the header at once,
     * is saved to the session on the executor, and then refreshes the chat list.
     */
    private void showRenameDialog() {
        final View customLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_input, null);
        final EditText editText = customLayout.findViewById(R.id.etDialogInput);

        final String oldName = titleView.getText().toString();
        editText.setText(oldName);
        editText.selectAll();

        final AlertDialog renameDialog = new MaterialAlertDialogBuilder(getActivity()).setTitle(getString(R.string.text_rename_title)).
                setPositiveButton(getString(R.string.title_confirm), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String title = editText.getText().toString().trim();

                        if (!title.isEmpty()) {
                            if (!title.equals(oldName)) {
                                titleView.setText(title);

                                final Context appContext = getActivity().getApplicationContext();
                                AppDatabase.databaseExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        TreeIndex index = AppDatabase.getDatabase(appContext).getChatSessionDao();
                                        chatSession.title = title;
                                        index.update(chatSession);

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                LiveDataHolder.getChats().setValue(null);
                                            }
                                        });
                                    }
                                });
                            }
                        }

                        dialog.dismiss();
                    }

                }).setNegativeButton(getString(R.string.title_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                }).create();

        // The custom view is attached after create() and before show().
        renameDialog.setView(customLayout);
        renameDialog.show();

        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, 0);
            }
        }, getActivity().getResources().getInteger(R.integer.show_soft_input_delay));
    }

    /**
     * With animate false the card appears without animation. speechCardVisible becomes true either way.
     */
    private void showCardWithAnimation(boolean animate) {
        speechCard.setVisibility(View.VISIBLE);

        if (animate) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.card_scale_in);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

            });
            speechCard.startAnimation(animation);
        }
        speechCardVisible = true;
    }

    // Splits text into chunks that fit the TTS input limit, cutting at sentence ends
    // where possible, otherwise at word separators.
    private List<String> splitForTts(String text) {
        // Each chunk holds at most one character less than the engine's input limit.
        int ttsMaxLength = TextToSpeech.getMaxSpeechInputLength() - 1;
        int textLength = text.length();
        int substringEndPosition = -1;
        int substringStartPosition = 0;
        int substringEndPositionMax;
        List<String> result = new ArrayList<>();

        if (textLength > ttsMaxLength) {
            // Trace with a chunk size of 10 and "Hi. How are you today?": at i=9 the boundary is
            // not a sentence end, so the cut falls after the recorded "Hi."; the next window ends
            // at index 12 with no sentence end, so the scan back finds the space at 11 and cuts "
            // How are "; the last window reaches the text end on "?" and yields "you today?".
            for (int i = 0; i < textLength; i++) {
                substringEndPositionMax = Math.min(textLength, substringStartPosition + ttsMaxLength);
                // Only the character at the last index of the current window decides a cut;
                // earlier characters just record where sentences end.
                if (i == substringEndPositionMax - 1) {
                    if (isSentenceEnd(text.charAt(i))) {
                        result.add(text.substring(substringStartPosition, substringEndPositionMax));
                        substringStartPosition = substringEndPositionMax;
                    } else {
                        if (substringEndPositionMax == textLength) {
                            result.add(text.substring(substringStartPosition, textLength));
                        } else {
                            // substringEndPosition is the end of the last sentence seen; when none
                            // lies past the window start, the code falls back to the last word
                            // separator and, failing that, cuts at the window end.
                            if (substringEndPosition > substringStartPosition) {
                                result.add(text.substring(substringStartPosition, substringEndPosition));
                                substringStartPosition = substringEndPosition;
                            } else {
                                for (int j = substringEndPositionMax - 1; j >= substringStartPosition; j--) {
                                    if (isWordSeparator(text.charAt(j))) {
                                        result.add(text.substring(substringStartPosition, j + 1));
                                        substringStartPosition = j + 1;
                                        break;
                                    }
                                    if (j == substringStartPosition) {
                                        result.add(text.substring(substringStartPosition, substringEndPositionMax));
                                        substringStartPosition = substringEndPositionMax;
                                    }
                                }
                            }
                        }
                    }
                } else if (i < (substringEndPositionMax - 1)) {
                    if (isSentenceEnd(text.charAt(i))) {
                        // Records one past the punctuation so the mark stays with its sentence.
                        substringEndPosition = i + 1;
                    }
                }
            }

        } else {
            result.add(text);
        }
        return result;
    }

    /**
     * Language is resolved on every call and set on the engine before queuing. Each part gets the
     * id "index_count", which parseIndexPair splits back into numbers.
     */
    private void speakText(final String text, final UtteranceProgressListener listener, final boolean interrupt) {

        if (languageIdentifier == null) return;
        LanguageIdentificationOptions.Builder builder = new LanguageIdentificationOptions.Builder();
        builder.setConfidenceThreshold(0.2f);
        LanguageIdentification.getClient(builder.build());
        languageIdentifier.identifyLanguage(text)
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(@Nullable String languageCode) {
                        if (getActivity() == null) return;
                        if (languageCode.equals("und") && voiceResponseLanguage.equals(getString(R.string.voice_response_language_auto_value))) {
                        }
                        if (tts != null) {
                            Locale locale;

                            // With the auto setting ML Kit's "und" (undetermined) falls back to
                            // the device locale; any fixed setting ignores detection entirely.
                            if (voiceResponseLanguage.equals(getString(R.string.voice_response_language_auto_value))) {
                                if (languageCode.equals("und")) {
                                    locale = Locale.getDefault();
                                } else {
                                    locale = Locale.forLanguageTag(languageCode);
                                }
                            } else {
                                locale = Locale.forLanguageTag(voiceResponseLanguage);
                            }
                            tts.setLanguage(locale);

                            tts.isLanguageAvailable(locale);
                            tts.setOnUtteranceProgressListener(listener);
                            List<String> parts = splitForTts(text);
                            int count = parts.size();
                            int i = 0;
                            for (String part : parts) {
                                if (i == 0) {
                                    // interrupt true flushes whatever is still playing before the
                                    // first part; later parts always queue behind it.
                                    if (interrupt) {
                                        tts.speak(part, TextToSpeech.QUEUE_FLUSH, null, i + "_" + count);
                                    } else {
                                        tts.speak(part, TextToSpeech.QUEUE_ADD, null, i + "_" + count);
                                    }
                                } else {
                                    tts.speak(part, TextToSpeech.QUEUE_ADD, null, i + "_" + count);
                                }
                                i++;
                            }
                        }
                    }
                })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                if (getActivity() == null) return;
                                // A failed language detection speaks nothing and shows the generic
                                // error.
                                ImageUtils.showMessage(getString(R.string.message_error), getView(), getActivity());
                            }
                        });

    }

    /**
     * Reverses showWaitingDots on position 0, except that the toolbar comes back only while
     * hideMessageToolbar is false.
     */
    final void hideWaitingDots() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View child = layoutManager.findViewByPosition(0);
                if (child != null) {
                    TextView dotView = child.findViewById(R.id.tvWaitingDot);
                    if (dotView != null) {
                        dotView.setVisibility(View.GONE);
                    }
                    View layoutToolbar = child.findViewById(R.id.layoutMessageToolbar);
                    if (layoutToolbar != null) {
                        // The message toolbar stays hidden while hideMessageToolbar is set.
                        layoutToolbar.setVisibility(hideMessageToolbar ? View.GONE : View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * isVoice comes from the request that produced the message, so replies to typed messages are
     * not spoken here.
     */
    final void speakMessage(ChatMessage message, boolean isVoice, int messageIndex) {
        if (getActivity() == null) return;
        // Speaks only voice, non-blank messages and only while sound is enabled.
        if (isVoice) {
            if (!message.content.trim().isEmpty()) {
                ImageView ttsButton = null;
                if (soundEnabled) {
                    // messageIndex == -1 skips the button lookup and toggleSpeech gets a null button.
                    if (messageIndex != -1) {
                        int itemCount = adapter.getItemCount();
                        // Keeps the position non-negative; e.g. 10 items and messageIndex 1 gives
                        // position 9.
                        if (itemCount >= messageIndex) {
                            View child = layoutManager.findViewByPosition(itemCount - messageIndex);
                            if (child != null) {
                                ttsButton = child.findViewById(R.id.ivTTS);
                            }
                        }
                    }
                    toggleSpeech(ttsButton, message, true);
                }
            }
        }
    }

    /**
     * Backgrounds appear only in saved, non-private chats of premium users, and only when the
     * stored name points to an existing file. It runs again whenever the billing result sets the
     * premium flag or a new background is chosen.
     */
    private void loadBackgroundImage() {
        if (chatSession == null) return;
        if (!isPrivate && isPremium) {
            if (!TextUtils.isEmpty(chatSession.background)) {
                File pictureFile = PictureFiles.getBackgroundPicFile(chatSession.background, getActivity());
                if (pictureFile.exists()) {
                    Glide.with(getActivity())
                            .load(pictureFile)
                            .transform(new CircleCrop())
                            .into(backgroundImage);
                }
            }
        }
    }

    /**
     * Called with the new size after each add, remove or clear; INVISIBLE keeps the view's space
     * in the layout.
     */
    private void updatePrivateEmptyInfo(int count) {
        if (isPrivate && privateEmptyInfo != null) {
            privateEmptyInfo.setVisibility(count == 0 ? View.VISIBLE : View.INVISIBLE);
        }

    }

    @Override
    public void onInit(int status) {

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_DELETE_AND_CLOSE) {
                // An empty chat has nothing to delete, so the activity finishes at once; otherwise
                // all shown messages are deleted on the executor before finishing.
                if (adapter.getItemCount() == 0) {
                    getActivity().finish();
                } else {
                    final Context appContext = getActivity().getApplicationContext();
                    AppDatabase.databaseExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // background thread
                            AppDatabase.getDatabase(appContext).getMessageDao().delete(adapter.messages);
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() == null) return;
                                    getActivity().finish();
                                }
                            });
                        }
                    });
                }
            } else if (requestCode == 9000) {
                // The returned image becomes the user's profile picture: a new file name is stored
                // first, the old name goes to saveImage, the image cache is emptied and the
                // adapter reloads its avatar file.
                if (data != null) {
                    Uri uri = data.getData();
                    // generate temporary filename
                    final String fileName = ImageUtils.newFileName();
                    String oldName = AppUtils.getProfilePicName(getActivity());
                    AppUtils.saveProfilePicName(getActivity(), fileName);
                    ImageCache.getInstance().setImage(null);
                    ContentResolver contentResolver = getActivity().getContentResolver();
                    String type = contentResolver.getType(uri);
                    ImageUtils.saveImage(getActivity(), uri, fileName, oldName);
                    // refresh avatar
                    adapter.refreshAvatar();
                    LiveDataHolder.getProfile().setValue(null);

                    // A GIF is still saved for free users, who are also sent to the upgrade
                    // screen; binding loads their avatars as still bitmaps.
                    if ("image/gif".equals(type) && !isPremium) {
                        getActivity().startActivity(new Intent(getActivity(), UpgradeActivity.class).putExtra("source", getString(R.string.upgrade_source_gif_selected))
                                .putExtra("message", getString(R.string.message_gif_selected)));
                    }
                }
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            assistant = getArguments().getParcelable("ai");
            chatSession = getArguments().getParcelable(ARG_CHAT_SESSION);
            // The "forwardMessage" argument is stored as pendingText.
            pendingText = getArguments().getString("forwardMessage");
            isPrivate = getArguments().getBoolean(ARG_IS_PRIVATE);

            apiClient = new ApiClient(getActivity(), new Policy());

            // Starts from the stored flag; the billing query below may overwrite it once the
            // client connects.
            this.isPremium = AppUtils.isPremium(getActivity());

            BillingClient.Builder builder = BillingClient.newBuilder(getActivity());
            builder.setListener(new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {

                }

            });
            builder.enablePendingPurchases();
            billingHelper = builder.build();
            // The connection is asynchronous: until setup finishes, sends use the stored premium
            // flag and a null pending purchase.
            billingHelper.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (getActivity() == null) return;
                    if (billingHelper.isReady()) {
                        BillingHelper.checkSubscriptions(billingHelper, getActivity(), new BillingHelper.PurchaseListener() {
                            @Override
                            public void onPurchaseResult(boolean state, Purchase purchase) {
                                // The background is loaded again because its visibility depends on
                                // the premium flag just set.
                                isPremium = state;
                                ChatFragment.this.pendingPurchase = purchase;
                                loadBackgroundImage();
                            }
                        });
                    } else {
                        loadBackgroundImage();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        } else {
            // Without arguments the activity is finished, since the rest of the screen needs an
            // assistant.
            getActivity().finish();
        }
    }

    /**
     * Builds the whole screen in one pass: layout, tokenizer, speech engines, message list,
     * database load, HTTP client, header buttons, the speech card and the recognizer listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {


        analytics = FirebaseAnalytics.getInstance(getActivity());

        Bundle bundle = new Bundle();
        // isPrivate must be set before the view is created. It picks the layout, and private
        // chats also skip loading stored messages and the saved prompt further down.
        if (isPrivate) {
            rootContainer = (ViewGroup) inflater.inflate(R.layout.fragment_chat_session_private, container, false);
            privateEmptyInfo = rootContainer.findViewById(R.id.layoutPrivateChatEmptyInfo);
            bundle.putString(getString(R.string.event_key_private), "true");
        } else {
            rootContainer = (ViewGroup) inflater.inflate(R.layout.fragment_chat_session, container, false);
            bundle.putString(getString(R.string.event_key_private), "false");
        }
        analytics.logEvent(getString(R.string.event_chat_session_fragment), bundle);

        // Loads the token encoding off the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a plain thread; the flag is set only after the encoding has been
                // assigned.
                encodingRegistry = Encodings.newDefaultEncodingRegistry();
                encoding = encodingRegistry.getEncoding(EncodingType.CL100K_BASE);
                encodingLoaded = true;
            }
        }).start();


        modelId = AppUtils.getSelectedModelId(getActivity());


        LanguageIdentificationOptions identifierOptions =
                new LanguageIdentificationOptions.Builder()
                .setConfidenceThreshold(0.2f)
                        .build();
        languageIdentifier =
                LanguageIdentification.getClient(identifierOptions);


        // This engine reports to onInit of this fragment; toggleSpeech builds another only if tts
        // is null.
        tts = new TextToSpeech(getActivity(), this);




        messageList = rootContainer.findViewById(R.id.rvChatList);
        reverseLayout = true;
        // reverseLayout true draws position 0 at the bottom, matching newestFirst insertion at
        // index 0.
        layoutManager = new MyLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, reverseLayout);
        messageList.setLayoutManager(layoutManager);
        messageList.setItemAnimator(null);
        messages = new ArrayList<>();
        adapter = new MessageAdapter(messages);
        messageList.setAdapter(adapter);

        // Observed with the activity as lifecycle owner. A null value asks for a reload: the
        // assistant is reread by id, the activity finishes if it was deleted, and otherwise the
        // title (unless the session has its own) and every row are refreshed.
        LiveDataHolder.getCurrentAssistant().observe(getActivity(), new Observer<AiAssistant>() {

            @Override
            public void onChanged(AiAssistant updated) {
                if (getActivity() == null) {
                    return;
                }
                if (updated == null) {
                    final Context appContext = getActivity().getApplicationContext();
                    AppDatabase.databaseExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            AppDatabase database = AppDatabase.getDatabase(appContext);
                            AiAssistant data = database.getAiDao().getById(assistant.id);
                            if (data == null) {
                                getActivity().finish();
                                return;
                            }
                            assistant = data;

                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (chatSession != null) {
                                        if (chatSession.title.isEmpty()) {
                                            titleView.setText(assistant.name);
                                        }
                                    } else {
                                        titleView.setText(assistant.name);
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });
                }
            }
        });



        // Private chats skip loading and always start empty; a non-private chat without a session
        // also starts with an empty list.
        if (!isPrivate) {
            final Context appContext = getActivity().getApplicationContext();
            AppDatabase.databaseExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    TreeBatch dao = AppDatabase.getDatabase(appContext).getMessageDao();

                    List<ChatMessage> collected = new ArrayList<>();
                    if (chatSession != null) {
                        collected = dao.getBySessionId(chatSession.sessionID);
                    }

                    final List<ChatMessage> finalCollected = collected;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // As reverseLayout is set true above, the loaded list keeps the order
                            // the DAO returned it in.
                            if (!isSpeaking && !reverseLayout) {
                                Collections.reverse(finalCollected);
                            }
                            // setMessages takes this list itself, so from here on adapter.messages
                            // is no longer the messages field.
                            adapter.setMessages(finalCollected);
                        }
                    });
                }
            });
        }

        // Connections go direct, ignoring any system proxy, with 30-second connect, read and write
        // timeouts.
        httpClient = new OkHttpClient();
        httpClient.setProxy(Proxy.NO_PROXY);
        httpClient.setConnectTimeout(30L, TimeUnit.SECONDS);
        httpClient.setReadTimeout(30L, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(30L, TimeUnit.SECONDS);


        // A custom session title wins; an empty title or no session shows the assistant's name.
        titleView = rootContainer.findViewById(R.id.tvTitle);
        if (chatSession != null) {
                    if (chatSession.title.isEmpty()) {
                        titleView.setText(assistant.name);
                    } else {
                titleView.setText(chatSession.title);
                    }
                } else {
                    titleView.setText(assistant.name);
                }
        inputField = rootContainer.findViewById(R.id.etInput);
        newChatButton = rootContainer.findViewById(R.id.ivNewChat);

        menuButton = rootContainer.findViewById(R.id.ivMore);


        // The stored prompt is pre-filled only for non-private sessions that have one. savedDraft
        // keeps a copy of it.
        if (!isPrivate) {
            if (chatSession != null && !TextUtils.isEmpty(chatSession.draftMessage)) {
                savedDraft = chatSession.draftMessage;
                inputField.setText(savedDraft);
            }
        }
        // A brand-new chat opens with the keyboard up and the new-chat and menu buttons hidden
        // until the first message or a draft creates a session.
        if (chatSession == null) {
            focusInputField();
            hideAssistantIcons();
        }

        // Forwarded text goes in at the cursor, after any restored draft.
        if (!TextUtils.isEmpty(pendingText)) {
            insertText(pendingText);
        }

        sendButton = rootContainer.findViewById(R.id.btnSend);
        sendIcon = rootContainer.findViewById(R.id.ivSend);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage(false);
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // In private mode the menu switches assistant instead: the choice is stored for
                // private chats and, when the host is ChatSessionActivity, loaded there.
                if (isPrivate) {
                    AiSelectBottomSheet dialog = AiSelectBottomSheet.newInstance(getString(R.string.event_private_chat));

                    dialog.setListener(new AiSelectBottomSheet.SelectionListener() {
                        @Override
                        public void onSelected(long id) {

                            if (getActivity() == null) {
                                return;
                            }

                            AppUtils.savePrivateChatAiId(getActivity(), id);

                            if (getActivity() instanceof ChatSessionActivity) {
                                ((ChatSessionActivity)getActivity()).loadAssistant(id);
                            }
                        }
                        @Override public void onDismiss() { }
                    });

                    dialog.show(getActivity().getSupportFragmentManager(), "");
                } else {
                    // Non-private mode opens the session manager with the current item count; its
                    // callbacks drive scrolling, rename, delete, clear and background changes.
                    ChatSessionManagerSheet dialog = ChatSessionManagerSheet.newInstance(chatSession, assistant, adapter.getItemCount());
                    dialog.setListener(new ChatSessionManagerSheet.SessionActionListener() {
                        @Override
                        public void scrollToTop() {
                            // With the reverse layout the last position, count - 1, is drawn at
                            // the top, so scrolling there after 350 ms shows the start of the
                            // list.
                            final int count = adapter.getItemCount();
                            if (count >= 1) {
                                rootContainer.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null) {
                                            layoutManager.scrollToPosition(count - 1);
                                        }
                                    }
                                }, 350L);
                            }
                        }

                        @Override
                        public void renameTitle() {
                            showRenameDialog();
                        }

                        @Override
                        public void deleteConversation() {
                            showDeleteDialog(true);
                        }

                        @Override
                        public void clearHistory() {
                            showDeleteDialog(false);
                        }

                        @Override
                        public void setBackground(Uri uri) {
                            // The picked image is copied under a new name into the background
                            // directory, set on the session, shown at once, and the session row is
                            // updated on the executor.
                            String generatedFileName = ImageUtils.newFileName();
                            getActivity().getContentResolver().getType(uri);

                            ImageUtils.saveImage(getActivity(), uri, generatedFileName, AppUtils.getBackgroundDir(getActivity()));
                            chatSession.background = generatedFileName;
                            loadBackgroundImage();
                            final Context appContext = getActivity().getApplicationContext();
                            AppDatabase.databaseExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    AppDatabase.getDatabase(appContext).getChatSessionDao().update(chatSession);
                                }
                            });
                        }

                        @Override
                        public void resetBackground() {
                            // With no stored name there is nothing to reset. The file is removed
                            // from background_pics under the app's pictures folder, then the name
                            // is cleared in the database and the view emptied on the UI thread.
                            if (TextUtils.isEmpty(chatSession.background)) {
                                return;
                            }

                            // Delete the file from storage
                            File bgDir = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "background_pics");
                            File file = new File(bgDir, chatSession.background);
                            file.delete();

                            // Clear the path in the DB
                            final Context appContext = getActivity().getApplicationContext();
                            AppDatabase.databaseExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    TreeIndex dao = AppDatabase.getDatabase(appContext).getChatSessionDao();
                                    chatSession.background = "";
                                    dao.update(chatSession);

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Glide.with(getActivity()).clear(backgroundImage);
                                        }
                                    });
                                }
                            });
                        }

                    });
                    dialog.show(getActivity().getSupportFragmentManager(), "");
                }
            }
        });

        newChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a fresh ChatSessionActivity for the same assistant and finishes this one,
                // so the new screen replaces the current one.
                getActivity().startActivity(
                        new Intent(getActivity(), ChatSessionActivity.class)
                        .putExtra("aiID", assistant.id)
                        .putExtra("source", getString(R.string.source_new_chat)));
                getActivity().finish();
            }
        });

        ImageView ivNavigateUp = rootContainer.findViewById(R.id.ivNavigateUp);
        // Inside HeyGPTActivity the up arrow becomes a close icon and the session buttons are
        // hidden; showAssistantIcons also leaves them hidden there.
        if (getActivity() instanceof HeyGPTActivity) {
            ivNavigateUp.setImageResource(R.drawable.ic_close);
            menuButton.setVisibility(View.GONE);
            newChatButton.setVisibility(View.GONE);
        }

        ivNavigateUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        backgroundImage = rootContainer.findViewById(R.id.ivBackground);
        loadBackgroundImage();


        voiceChatButton = rootContainer.findViewById(R.id.btnVoiceChat);
        voiceChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startVoiceInput(true);
            }
        });

        speechCard = rootContainer.findViewById(R.id.cardSpeechRecognition);
        ImageView closeIcon = speechCard.findViewById(R.id.ivCloseCard);
        statusText = speechCard.findViewById(R.id.tvStatus);
        localeText = speechCard.findViewById(R.id.tvLocale);
        View localeLayout = speechCard.findViewById(R.id.layoutLocale);

        localeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the recognizer package named in the intent for its supported languages
                // through an ordered broadcast; the receiver reads them from the result extras.
                Intent intent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
                intent.setPackage("com.google.android.googlequicksearchbox");
                getActivity().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (getActivity() == null) {
                            return;
                        }

                        Bundle results = getResultExtras(true);

                        String[] tags = null;
                        int tagsSize = 0;
                        boolean hasTags = false;
                        if (results != null && results.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
                            ArrayList<String> list = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);

                            if (list != null) {
                                tagsSize = list.size();
                                if (tagsSize != 0) {
                                    hasTags = true;
                                    tags = new String[tagsSize];
                                    list.toArray(tags);
                                }
                            }
                        }

                        // With no list from the recognizer, the bundled tag array is used, plus
                        // the additional array on Android 10 (Q) and newer.
                        if (!hasTags) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                String[] bundledTags = getResources().getStringArray(R.array.speech_recognition_language_tags_120);
                                String[] additionalTags = getResources().getStringArray(R.array.speech_recognition_language_tags_additional_6);
                                tagsSize = bundledTags.length + additionalTags.length;
                                tags = new String[tagsSize];
                                System.arraycopy(bundledTags, 0, tags, 0, bundledTags.length);
                                System.arraycopy(additionalTags, 0, tags, bundledTags.length, additionalTags.length);
                            } else {
                                tags = getResources().getStringArray(R.array.speech_recognition_language_tags_120);
                                tagsSize = tags.length;
                            }
                        }

                        // Tags are sorted before the auto entry is put in front. E.g. stored
                        // "fr-FR" and sorted ["en-US", "fr-FR"] give entries [auto, en-US, fr-FR]
                        // with index 2 preselected; an unknown stored tag leaves auto selected.
                        Arrays.sort(tags);

                        if (tagsSize == 0) {
                            return;
                        }

                        String selectedTag = AppUtils.getSpeechLanguage(getActivity());

                        String[] languageTags = new String[tagsSize + 1];
                        String[] languageNames = new String[tagsSize + 1];

                        languageTags[0] = getString(R.string.speech_recognition_language_auto_value);
                        languageNames[0] = getString(R.string.speech_recognition_language_auto_prefix) + " - " + Locale.getDefault().getDisplayName();

                        System.arraycopy(tags, 0, languageTags, 1, tagsSize);

                        int selectedTagIndex = 0;
                        for (int i = 1; i < tagsSize + 1; ++i) {
                            String langTag = languageTags[i];
                            languageNames[i] = Locale.forLanguageTag(langTag).getDisplayName();
                            if (selectedTag.equals(langTag)) {
                                selectedTagIndex = i;
                            }
                        }

                        new MaterialAlertDialogBuilder(getActivity())
                                .setTitle(getString(R.string.title_voice_chat_language))
                                .setSingleChoiceItems(languageNames, selectedTagIndex, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int which) {
                                        // The choice is stored, announced through LiveData, and
                                        // written to the intent and label at once, so the next
                                        // startVoiceInput uses it.
                                        AppUtils.setSpeechLanguage(getActivity(), languageTags[which]);
                                        LiveDataHolder.getLanguageSelection().setValue(null);
                                        if (which == 0) {
                                            speechLocale = Locale.getDefault();
                                        } else {
                                            speechLocale = Locale.forLanguageTag(languageTags[which]);
                                        }

                                        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, speechLocale.toLanguageTag());
                                        localeText.setText(speechLocale.getDisplayName());
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(getString(R.string.title_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }

                                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {

                                    }

                                }).create().show();
                    }
                }, null, 1234, null, null);
            }
        });

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCardWithAnimation();
                // Closing the card also cancels recognition so no result arrives afterwards.
                speechRecognizer.cancel();
            }
        });

        ImageView settingsIcon = speechCard.findViewById(R.id.ivSettings);
        settingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getActivity(), VoiceChatSettingsActivity.class));
            }
        });

        // One recognizer and one intent serve every voice input; partial results are requested so
        // the card can show text while the user speaks.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());
        speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

        RecognitionListener listener = new RecognitionListener() {


            @Override
            public void onReadyForSpeech(Bundle bundle) {
                if (getActivity() == null) {
                    return;
                }
                statusText.setText(getActivity().getString(R.string.voice_chat_status_ready_for_speech_message));
            }

            @Override
            public void onBeginningOfSpeech() {
                if (getActivity() == null) {
                    return;
                }
                statusText.setText(getString(R.string.voice_chat_status_listening));
            }

            @Override
            public void onRmsChanged(float v) {}

            @Override
            public void onBufferReceived(byte[] bytes) {}

            @Override
            public void onEndOfSpeech() {
                if (getActivity() == null) {
                    return;
                }
                // The card starts hiding when the user stops talking; final results can still
                // arrive after that.
                if (speechCardVisible) {
                    hideCardWithAnimation();
                }
            }

            @Override
            public void onError(int error) {
                if (getActivity() != null) {
                    String message = getString(R.string.voice_chat_status_error);
                    // Error codes not listed keep the generic status text.
                    switch (error) {
                        case SpeechRecognizer.ERROR_AUDIO:
                            message = getString(R.string.message_speech_recognition_error_audio);
                            break;
                        case SpeechRecognizer.ERROR_CLIENT:
                            message = getString(R.string.message_speech_recognition_error_client);
                            break;
                        case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                            message = getString(R.string.message_speech_recognition_speech_timeout);
                            break;
                        case SpeechRecognizer.ERROR_NETWORK:
                            message = getString(R.string.message_speech_recognition_error_network);
                            break;
                        case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                            message = getString(R.string.message_speech_recognition_error_insufficient_permissions);
                            break;
                        case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                            message = getString(R.string.message_speech_recognition_error_network_timeout);
                            break;
                        case SpeechRecognizer.ERROR_NO_MATCH:
                            message = getString(R.string.message_speech_recognition_error_no_match);
                            break;
                        case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                            message = getString(R.string.message_speech_recognition_error_recognizer_busy);
                            break;
                        case SpeechRecognizer.ERROR_SERVER:
                            message = getString(R.string.message_speech_recognition_error_server);
                            break;
                        case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
                            message = getString(R.string.message_speech_recognition_error_language_not_supported);
                            break;
                        case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                            message = getString(R.string.message_speech_recognition_error_language_unavailable);
                            break;
                        case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS:
                            message = getString(R.string.message_speech_recognition_error_too_many_requests);
                            break;
                        case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:
                            message = getString(R.string.message_speech_recognition_error_server_disconnected);
                            break;
                    }

                    statusText.setText(message);
                }

                // The error text stays for one second before the card hides.
                statusText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        if (speechCardVisible) {
                            hideCardWithAnimation();
                        }
                    }
                }, 1000L);
            }

            @Override
            public void onResults(Bundle bundle) {
                // The first match is the recognizer's top candidate; it is shown on the card and,
                // if not blank after trimming, handed to the speech send path.
                ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (matches != null && !matches.isEmpty()) {
                    final String result = matches.get(0).trim();
                    statusText.setText(result);
                    if (!result.isEmpty()) {
                        sendMessage(result, true);
                    }
                }
            }

            @Override
            public void onPartialResults(Bundle bundle) {
                ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (matches != null && !matches.isEmpty()) {
                    String result = matches.get(0);
                    if (!result.isEmpty()) {
                        statusText.setText(result);
                    }
                }
            }

            @Override
            public void onEvent(int i, Bundle bundle) {}
        };

        speechRecognizer.setRecognitionListener(listener);


        return rootContainer;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (connector != null && connector.isReady() && !connector.isConnected())
        {
            connector.connect();
        }

        if (languageIdentifier != null)
        {
            // Releases the language identifier, speech engine, recognizer and API client in turn.
            languageIdentifier.close();
        }

        if (tts != null)
        {
            tts.stop();
            tts.shutdown();
        }
        if (speechRecognizer != null) speechRecognizer.destroy();

        chatCall = null;

        if (apiClient != null)
        {
            apiClient.shutdown();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (!isPrivate)
        {

            final String text = inputField.getText().toString();

            // The draft is saved only when the field differs from savedDraft.
            if (!text.equals(savedDraft))
            {
                // The saved draft is what the next pause compares against.
                savedDraft = text;

                final Context appContext = getActivity().getApplicationContext();
                AppDatabase.databaseExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        TreeIndex dao = AppDatabase.getDatabase(appContext).getChatSessionDao();

                        // With no session yet, a changed draft creates one that holds only the
                        // draft, so an unsent draft shows up in the chat list.
                        if (chatSession != null)
                        {
                            chatSession.draftMessage = text;
                            chatSession.timeUpdated = System.currentTimeMillis();

                            dao.update(chatSession);
                        }
                        else
                        {
                            // Kept as the chat's session: a later send adds to it, not to a second one.
                            chatSession = new ChatSession(assistant.id, "", "", text, false, "", "",  System.currentTimeMillis());
                            chatSession.sessionID = dao.insert(chatSession);
                        }

                        new Handler(Looper.getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                LiveDataHolder.getChats().setValue(null);
                                showAssistantIcons();
                            }
                        });
                    }
                });
            }
            else if (sessionChanged && text.isEmpty())
            {
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        LiveDataHolder.getChats().setValue(null);
                    }

                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 1001 is the code startVoiceInput uses for the RECORD_AUDIO request.
        if (requestCode == 1001)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // After a grant, voice input always restarts with animate true, whatever value
                // the first call passed.
                startVoiceInput(true);
            }
            else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
            {
                // On denial a dialog explains why the permission is needed, and its button asks
                // again with the same code.
                PermissionDialogs.showRecordAudioPermissionDialog(getActivity(), getString(R.string.message_turn_on_record_audio_permission_prompt), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1001);
                    }
                });
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Settings are reread every time the screen returns, so changes made in
        // VoiceChatSettingsActivity apply without recreating the fragment.
        DateUtils.init(getActivity());

        hideMessageToolbar = AppUtils.isHideMessageToolbar(getActivity());

        autoPlay = AppUtils.isAutoPlay(getActivity());
        soundEnabled = AppUtils.isSoundEnabled(getActivity());
        autoSendSpeech = AppUtils.isAutoSendSpeech(getActivity());

        voiceResponseLanguage = AppUtils.getVoiceResponseLanguage(this.getActivity());

        String selectedLang = AppUtils.getSpeechLanguage(getActivity());
        if (selectedLang.equals(getString(R.string.speech_recognition_language_auto_value))) {
            speechLocale = Locale.getDefault();
        } else {
            speechLocale = Locale.forLanguageTag(selectedLang);
        }

        // Queries subscriptions only once the billing client is connected; unlike onCreate, the
        // result does not reload the background.
        if (billingHelper.isReady())
        {
                 BillingHelper.checkSubscriptions(billingHelper, getActivity(), new BillingHelper.PurchaseListener()
            {
                @Override
                public void onPurchaseResult(boolean proState, Purchase purchase)
                {
                    isPremium = proState;
                    pendingPurchase = purchase;

                }
            });
        }
    }

    /**
     * Without RECORD_AUDIO only the permission request is made; onRequestPermissionsResult calls
     * back in here after a grant.
     */
    public void startVoiceInput(boolean animate)
    {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1001);
        }
        else
        {
            statusText.setText(getString(R.string.voice_chat_status_initializing));

            showCardWithAnimation(animate);

            // The language is applied from speechLocale on every start.
            speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, speechLocale.toLanguageTag());
            localeText.setText(speechLocale.getDisplayName());

            try
            {
                speechRecognizer.startListening(speechIntent);
            }
            catch (Exception e)
            {
                // A failure to start is recorded in Crashlytics, and the card stays shown with its
                // initializing status.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }


    public void checkAccess()
    {
        // Returns with no status check when there is no apiClient, no activity, or
        // ImageUtils.isAllowed is false.
        if (apiClient==null)
        {
            return;
        }

        FragmentActivity activity = getActivity();

        if (activity == null)
        {
            return;
        }

        if (!ImageUtils.isAllowed(activity, false))
        {
            return;
        }

        // status and lastTimestamp are read once here and compared inside the callback with the
        // values the response brings.
        final int status = AppUtils.getStatusCode(getActivity());

        final long lastTimestamp = AppUtils.getLastTimestamp(getActivity());
        long currentTimestamp = AppUtils.getCurrentTime(getActivity());

        // re-check when the stored status is older than 55 minutes or unusable
        if (currentTimestamp - lastTimestamp > 3300000 || status == -1 || ImageUtils.isError(status))
        {
            apiClient.checkStatus(new StatusCallback()
            {
                @Override
                public void onStart(int statusCode)
                {

                }

                @Override
                public void onProgress(int progress)
                {

                }

                @Override
                public void onError(int statusCode)
                {

                }

                @Override
                public void onSuccess(final int statusCode, final String message, final String detail)
                {

                    FragmentActivity activity = getActivity();

                    if (activity == null)
                    {
                        return;
                    }

                    // The stored status, message, detail and timestamp are replaced only when the
                    // previously stored status was not an error.
                    if (!ImageUtils.isError(status))
                    {
                        AppUtils.setStatusCode(activity, statusCode);
                        AppUtils.setErrorMessage(activity, message);
                        AppUtils.setErrorDetail(activity, detail);

                        long currentTimestamp = AppUtils.getCurrentTime(activity);

                        AppUtils.setTimestamp(activity, currentTimestamp);
                    }

                    String sessionId = AppUtils.getStoredSessionId(activity);

                    if (sessionId.isEmpty())
                    {
                        ImageUtils.verifyPurchase(activity, billingHelper, pendingPurchase, null);
                        return;
                    }

                    // verifyPurchase runs when the session check and the premium flag disagree in
                    // either direction; when they agree, it runs only if the old status was not an
                    // error and either the status changed or the stored time is at least 3300000
                    // ms old.
                    boolean trialPeriod = ImageUtils.isSameSession(activity, sessionId);

                    if (!trialPeriod && isPremium)
                    {
                        ImageUtils.verifyPurchase(activity, billingHelper, pendingPurchase, null);
                    }
                    else if (trialPeriod && !isPremium)
                    {
                        ImageUtils.verifyPurchase(activity, billingHelper, pendingPurchase, null);
                    }
                    else if (ImageUtils.isError(status))
                    {

                    }
                    else if (status!=statusCode || currentTimestamp - lastTimestamp>=3300000)
                    {
                        ImageUtils.verifyPurchase(activity, billingHelper, pendingPurchase, null);
                    }
                }
            });
        }
    }

    /**
     * Inner class, so binding reads fragment state such as isPremium, isPrivate, newestFirst,
     * ttsPlaying and the assistant directly.
     */
    public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
        private List<ChatMessage> messages;
        private File userAvatarFile = null;

        public MessageAdapter(List<ChatMessage> messages) {
            this.messages = messages;
            // The user avatar file is resolved once here and again only in refreshAvatar.
            userAvatarFile = PictureFiles.getProfilePicFile(AppUtils.getProfilePicName(ChatFragment.this.getContext()), ChatFragment.this.getContext());
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        /**
         * Type 0 is any assistant message; every other role, not only "user", gets type 1.
         */
        @Override
        public int getItemViewType(int position) {
            ChatMessage message = messages.get(position);
            if (message.role.equals("assistant")) {
                return 0; // ИИ-сообщение
            } else {
                return 1; // Пользовательское сообщение
            }
        }

        public int addMessage(ChatMessage message) {
            // Newest messages go at index 0 when newestFirst is on, and at the end otherwise.
            // replaceMessage assumes the same ordering.
            if (newestFirst) {
                messages.add(0, message);
                notifyItemInserted(0);
                messageList.scrollToPosition(0);
            } else {
                messages.add(message);
                notifyItemInserted(messages.size() - 1);
                // When appending, the list follows the new item only if it was already showing the
                // first one.
                if (isFirstItemVisible()) {
                    messageList.scrollToPosition(messages.size());
                }
            }
            updatePrivateEmptyInfo(messages.size());
            // With newestFirst the returned size counts the item from the end: a placeholder added
            // as the 10th item returns 10 and sits at itemCount - 10, which stays correct after
            // later messages are prepended.
            return messages.size();
        }

        @Override
        public void onBindViewHolder(MessageViewHolder holder, int position) {
            ChatMessage message = messages.get(position);
            holder.message = message;
            holder.messageText.setText(message.content);
            holder.waitingDot.setVisibility(View.GONE);
            if (message.role.equals("assistant")) {
                // The assistant avatar is looked up on every bind, while the user avatar is cached
                // in userAvatarFile until refreshAvatar runs.
                File assistantAvatarFile = PictureFiles.getProfilePicFile(assistant.profilePic, getContext());
                if (assistantAvatarFile.exists()) {
                    // Free users load with asBitmap, which decodes a still image even from an
                    // animated file; premium users load a Drawable, so animated avatars play.
                    if (!isPremium)
                    {
                        RequestBuilder requestBuilder =
                        Glide.with(getContext())
                                .asBitmap();
                        requestBuilder.load(assistantAvatarFile);
                        ((RequestBuilder) requestBuilder.transform(new CenterCrop(), new RoundedCorners(getResources().getDimensionPixelSize(R.dimen.avatar_radius))))
                                .into(holder.avatarView);
                    }
                    else{
                        RequestBuilder<Drawable> requestBuilder =
                                Glide.with(getContext())
                                        .load(assistantAvatarFile);
                        requestBuilder.transform(new CenterCrop(), new RoundedCorners(getResources().getDimensionPixelSize(R.dimen.avatar_radius)))
                                .into(holder.avatarView);
                    }
                } else {
                    RequestBuilder<Drawable> requestBuilder =
                            Glide.with(getContext())
                                    .load(R.drawable.logo_rectangle);
                    requestBuilder.transform(new CenterCrop(), new RoundedCorners(getResources().getDimensionPixelSize(R.dimen.avatar_radius)))
                            .into(holder.avatarView);
                }

                holder.toolbarLayout.setVisibility(hideMessageToolbar ? View.GONE : View.VISIBLE);
                // Only touched while ttsPlaying is set, and the icon drawable must be Animatable.
                // message.animating decides whether the icon runs with the active tint or is
                // stopped and given the light or dark tint.
                if (ttsPlaying) {
                    //Waiting loader
                    Animatable avd = (Animatable) holder.ttsButton.getDrawable();
                    if (message.animating) {
                        // Анимация для состояния загрузки
                        if (!avd.isRunning() && !avd.isRunning()) {

                            avd.start();
                            holder.ttsButton.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorVoiceResponseIconActive)));
                        }

                    } else {
                        if (avd.isRunning()) {
                            // Останавливаем анимацию и сбрасываем на начальное состояние
                            avd.stop();
                            if (!isPrivate) {
                                holder.ttsButton.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.message_toolbar_icon_light)));

                            } else {
                                holder.ttsButton.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.message_toolbar_icon_dark)));
                            }
                        }
                    }
                }
            } else {
                //Avatar image USER
                if (userAvatarFile.exists()) {
                    if (!isPremium)
                    {
                    RequestBuilder requestBuilder = Glide.with(getContext())
                            .asBitmap();
                        requestBuilder.load(userAvatarFile);
                        ((RequestBuilder) requestBuilder.transform(new CenterCrop(), new RoundedCorners(getResources().getDimensionPixelSize(R.dimen.avatar_radius))))
                                .into(holder.avatarView);
                    }
                    else{
                        RequestBuilder<Drawable> requestBuilder =
                                Glide.with(getContext())
                                        .load(userAvatarFile);
                        requestBuilder.transform(new CenterCrop(), new RoundedCorners(getResources().getDimensionPixelSize(R.dimen.avatar_radius)))
                                .into(holder.avatarView);
                    }
                } else {
                    RequestBuilder<Drawable> requestBuilder =
                            Glide.with(getContext())
                                    .load(R.drawable.ic_user_profile_pic_rect);
                    requestBuilder.transform(new CenterCrop(), new RoundedCorners(getContext().getResources().getDimensionPixelSize(R.dimen.avatar_radius)))
                            .into(holder.avatarView);
                }
            }
        }

        @Override
        public void onBindViewHolder(MessageViewHolder holder, int position, List<Object> payloads) {
            // A payload update, as sent by replaceMessage, replaces only the text and keeps the
            // avatar, toolbar and animation state of the row.
            if (payloads.isEmpty()) {
                // Полное обновление
                onBindViewHolder(holder, position);
            } else {
                // Частичное обновление
                String messageText = payloads.get(0).toString();
                holder.messageText.setText(messageText);
            }
        }


        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Private chats use the dark layouts and others the light ones, for both roles.
            if (viewType == 0) {
                // ИИ-сообщение
                if (!isPrivate) {
                    return new MessageViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_chat_message_ai_chatgpt_theme_light, parent, false));
                } else {
                    return new MessageViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_chat_message_ai_chatgpt_theme_dark, parent, false));

                }
            } else {
                // Пользовательское сообщение
                if (!isPrivate) {
                    return new MessageViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_chat_message_user_chatgpt_theme_light, parent, false));
                } else {
                    return new MessageViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_chat_message_user_chatgpt_theme_dark, parent, false));
                }
            }
        }

        public void clearMessages() {
            // The size is taken before clearing so the removed range covers every former item.
            int size = messages.size();
            messages.clear();
            notifyItemRangeRemoved(0, size);
            updatePrivateEmptyInfo(messages.size());

        }

        public void removeMessage(int position) {
            messages.remove(position);
            // Long lists get targeted notices for the removed row and every row after it; lists of
            // 20 or fewer are simply rebound in full.
            if (adapter.getItemCount() > 20) {
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, messages.size() - position);
            } else {
                notifyDataSetChanged();
            }
            updatePrivateEmptyInfo(messages.size());

        }

        public void setMessages(List<ChatMessage> messages) {
            // Keeps the given list itself rather than a copy, so the caller's list becomes the
            // adapter's.
            this.messages = messages;
            notifyDataSetChanged();
            if (isPrivate && privateEmptyInfo != null) {
                // The info view is toggled only when isPrivate is set, and only while a view is set.
                privateEmptyInfo.setVisibility(messages.size() == 0 ? View.VISIBLE : View.INVISIBLE);
            }
        }

        public void replaceMessage(ChatMessage chatMessage, final int messageIndex) {
            if (newestFirst) {
                if (messages.isEmpty()) return;
                messages.set(0, chatMessage);
                // With newestFirst the newest message sits at index 0 and is overwritten in place.
                // Position counts back from the end: with 5 messages and messageIndex 2 it is
                // 3, and -1 or an id above the size gives 0.
                int position = messageIndex == -1 || messageIndex > messages.size() ? 0 : messages.size() - messageIndex;
                notifyItemChanged(position, chatMessage.content);
            } else {
                // Without newestFirst the newest message is the last one, and it is fully rebound
                // with no payload.
                messages.set(messages.size() - 1, chatMessage);
                notifyItemChanged(messages.size() - 1);
            }
        }

        public void refreshAvatar() {
            // Reloads the file name from settings after a new profile picture and rebinds every
            // row.
            userAvatarFile = PictureFiles.getProfilePicFile(AppUtils.getProfilePicName(ChatFragment.this.getContext()), ChatFragment.this.getContext());
            notifyDataSetChanged();
        }

        class MessageViewHolder extends RecyclerView.ViewHolder {
            ChatMessage message;
            int lastLineCount = 0;
            View rootView;
            TextView messageText, waitingDot;
            View toolbarLayout;
            ImageView avatarView, copyButton, shareButton, sendToInputButton, forwardButton, ttsButton, moreButton;

            public MessageViewHolder(View itemView) {
                super(itemView);
                this.rootView = itemView;

                messageText = itemView.findViewById(R.id.tvMessage);
                waitingDot = itemView.findViewById(R.id.tvWaitingDot);
                // The waiting dot's text colour cycles through three ARGB values every 500 ms,
                // repeating indefinitely.
                ValueAnimator animator = ValueAnimator.ofObject(
                        new ArgbEvaluator(),
                        Color.parseColor("#2619C370"),
                        Color.parseColor("#19C370"),
                        Color.parseColor("#2619C370")
                );
                animator.setDuration(500);
                // The listener below cancels this animator when the row leaves the screen and
                // starts it again when the row comes back.
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.addUpdateListener(animation -> {
                    int color = (int) animation.getAnimatedValue();
                    waitingDot.setTextColor(color);
                });
                animator.start();
                itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        animator.start();
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        animator.cancel();
                    }
                });
                toolbarLayout = itemView.findViewById(R.id.layoutMessageToolbar);
                avatarView = itemView.findViewById(R.id.ivAvatar);
                copyButton = itemView.findViewById(R.id.ivCopy);
                shareButton = itemView.findViewById(R.id.ivShare);
                sendToInputButton = itemView.findViewById(R.id.ivSendToInputBox);
                forwardButton = itemView.findViewById(R.id.ivForward);
                ttsButton = itemView.findViewById(R.id.ivTTS);
                moreButton = itemView.findViewById(R.id.ivMore);

                View.OnLongClickListener openMenu = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // A long press on the row or its text opens the same options sheet as the
                        // more button.
                        getAdapter().getFragment().showMessageMenu(getAdapterPosition(), message, ttsButton);
                        return true;
                    }
                };
                rootView.setOnLongClickListener(openMenu);
                messageText.setOnLongClickListener(openMenu);

                // Tapping an assistant avatar opens its manager screen; tapping a user avatar
                // starts ImageUtils.pickImage with this fragment.
                avatarView.setOnClickListener(view -> {
                    if (message.role.equals("assistant")) {
                        ChatFragment.this.getActivity().startActivity(new Intent(ChatFragment.this.getActivity(), AIManagerActivity.class).putExtra("ai", assistant).putExtra("source", ChatFragment.this.getString(R.string.source_chat_session)));
                    } else {
                        ImageUtils.pickImage(ChatFragment.this.getActivity(), ChatFragment.this, false);
                    }
                });

                copyButton.setOnClickListener(view -> {
                    // Copies the text currently shown in the row.
                    ClipboardUtils.copyToClipboard(ChatFragment.this.getActivity(), messageText.getText());
                    Toast.makeText(ChatFragment.this.getActivity(), ChatFragment.this.getString(R.string.message_copied_to_clipboard), Toast.LENGTH_LONG).show();
                });

                sendToInputButton.setOnClickListener(view -> {
                    getAdapter().getFragment().insertText(message.content);
                });

                forwardButton.setOnClickListener(view -> {
                    getAdapter().getFragment().showForwardPicker(message);
                });

                shareButton.setOnClickListener(view -> {
                    ShareUtils.shareText(ChatFragment.this.getActivity(), message.content);
                });

                ttsButton.setOnClickListener(view -> {
                    getAdapter().getFragment().toggleSpeech(ttsButton, message, false);
                });

                moreButton.setOnClickListener(view -> {
                    ChatFragment fragment = getAdapter().getFragment();
                    fragment.showMessageMenu(getAdapterPosition(), message, ttsButton);
                });
                // Records the line count of the newest assistant row on each layout, giving the
                // text listener a baseline to compare against.
                rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (newestFirst && message.role.equals("assistant")) {
                            if (getAdapterPosition() == 0) {
                                int lineCount = messageText.getLineCount();
                                lastLineCount = lineCount;
                            }
                        }
                    }
                });

                messageText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Compensation needs all of newestFirst, an assistant role,
                        // streamMode and replyStreaming; otherwise the line count is tracked only
                        // by the root listener.
                        if (newestFirst && message.role.equals("assistant") && streamMode && replyStreaming) {
                            if (getAdapterPosition() == 0) {
                                int lineCount = messageText.getLineCount();
                                int increasedHeight = bottom - oldBottom;
                                int increasedLines = lineCount - lastLineCount;

                                // When the newest reply grows by exactly one line, scroll back by the added height
                                if (increasedHeight > 0 && bottom > 0 && oldBottom > 0 && lastLineCount > 0 && increasedLines == 1 && !getAdapter().getFragment().isFirstItemVisible()) {
                                    messageList.scrollBy(0, -(increasedHeight));
                                }
                                lastLineCount = lineCount;
                            }
                        }
                    }
                });
            }

            final MessageAdapter getAdapter() {
                return MessageAdapter.this;
            }
        }

        final ChatFragment getFragment() {
            return ChatFragment.this;
        }
    }
}
