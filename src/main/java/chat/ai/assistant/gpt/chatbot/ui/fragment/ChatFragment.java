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

import u7c72u9f47u9f15.u7c72u9f47u9f47.u7c72u9f47u9c45u8836u8836u9f47u7229u9f98.u7c72u9f98u9b1au7c3eu7c72u77e1u9f98u7cf4u98b1;
import u7c72u9f47u9f15.u7c72u9f47u9f47.u7c72u9f47u9c45u8836u8836u9f47u7229u9f98.u7c72u9f98u9b1au9dd9u7ac8u7ac8u7ac8u8836u9f98;
import u7c72u9f47u9f15.u7c72u9f47u9f47.u7c72u9f47u9c45u8836u8836u9f47u7229u9f98.u7c72u9f98u9c45u77e1u7cf4u7229u8c9cu7ac8u9f15;
import u7c72u9f47u9f15.u7c72u9f47u9f47.u7c72u9f47u9c45u8836u8836u9f47u7229u9f98.u7c72u9f98u9c45u8836u9f98u9f47u7c3eu77e1;

public class ChatFragment extends Fragment implements TextToSpeech.OnInitListener{

    ViewGroup rootContainer;
    FirebaseAnalytics analytics;
    public TextView titleView;
    public MyRecyclerView messageList;
    private MyLinearLayoutManager layoutManager;
    private List<ChatMessage> messages;
    private EditText inputField;
    MessageAdapter adapter;
    private TextToSpeech tts;
    private View attachView;
    private View sendButton;
    private ImageView attachIcon;
    private ImageView micIcon;
    private ImageView cardIcon;
    private u7c72u9f98u9b1au9dd9u7ac8u7ac8u7ac8u8836u9f98 executor;
    private Intent speechIntent;
    private TextView localeText;
    private TextView hintText;
    private Locale locale;
    private SpeechRecognizer speechRecognizer;
    private View micButton;
    private com.google.mlkit.nl.languageid.u7c72u9f47u9f15u9f47u98b1u77e1u9f47_2 languageIdentifier;
    AiAssistant assistant;
    ChatSession chatSession;
    private String systemMessage;
    private View modelButton;
    private ImageView newChatButton;
    private boolean hideAvatars;
    private u7c72u9f47u9f15.u7c72u9f47u9f15u9f47u98b1u77e1u9f47.u7c72u9f47u9c45u8836u8836u9f47u7229u9f98.u7c72u9f98u7c72u7c3eu7c3eu9f15u8c9cu9f98.u7c72u9f47u9f15u9f47u98b1u77e1u9f47_2 registry;
    public com.android.billingclient.api.u7c72u9f47u9f98u77e1u9f15u8c9cu7cf4u8836_2 billingHelper;
    private u7c72u9f47u9f15.u7c72u9f47u9f15.u7c72u9f47u9c45u8836u8836u9f47u7229u9f98.u7c72u9f47u9f47u9f15u98b1.u7c72u9f47u9c45u8836u8836u9f47u7229u9f98.u7c72u9f47u9f15_2 apiClient;
    public boolean cardVisible = false;
    private boolean autoScroll = true;
    private boolean isSpeaking = false;
    boolean isBusy = false;
    boolean hasUpdated = false;
    private String initialText = "";
    boolean isPremium = false;
    private Purchase purchase = null;
    private ImageView premiumBadge = null;
    ImageView helpIcon = null;
    boolean includeModelFlag = true;
    boolean autoPlay = true;
    boolean soundEnabled = true;
    private boolean persistEnabled = true;
    private String sessionId = "0";
    boolean isLoading = false;
    boolean isRetry = false;
    private u7c72u9f47u9f15.u7c72u9f47u9f15u9f47u98b1u77e1u9f47.u7c72u9f47u9c45u8836u8836u9f47u7229u9f98.u7c72u9f98u7c72u7c3eu7c3eu9f15u8c9cu9f98.u7c72u9f47u9f15_2 encoding = null;
    private boolean encodingLoaded = false;
    private String modelId = "";
    private u7c72u9f47u9f15.u7c72u9f47u9f47.u7c72u9f47u9c45u8836u8836u9f47u7229u9f98.u7c72u9f47u9f47u9f15u98b1_2 subscription = null;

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

        for (int i = list.size() - 1; i >= 0; i--) {
            JSONObject entry = new JSONObject();
            entry.put("role", list.get(i).role);
            entry.put("content", list.get(i).content);
            arr.put(entry);
        }
        return arr;
    }

    /**
     * Trims the history to fit the model's input limit. A cheap character estimate comes first,
     * and exact token counting runs only when that estimate might not fit.
     */
    private JSONArray buildTrimmedMessagesJson(List<ChatMessage> list) throws JSONException {
        final int allowance = getMaxInputLength() + 50;

        // quick estimate
        int charCount = 0;
        for (ChatMessage msg : list) {
            charCount += msg.content.length();
        }
        // Assumes up to three tokens per character, so this test is conservative. With an
        // allowance of 4050, 1000 characters gives 3000 and everything is sent without tokenizing.
        if (charCount * 3 < allowance) {
            return buildMessagesJson(list);
        }

        int tokenCount = 0;
        List<ChatMessage> subset = new ArrayList<>();

        // Keeps only leading entries of the list and stops at the first one that would overflow.
        // If even the first entry is too large, only the system message goes out. The system
        // message itself is never counted against the allowance.
        for (ChatMessage msg : list) {
            // Adds a fixed five tokens per message on top of its content, so ten short messages
            // cost at least 50 tokens.
            tokenCount += 4;
            tokenCount += 1;
            tokenCount += countTokens(msg.content);
            if (tokenCount > allowance) {
                break;
            }
            subset.add(msg);
        }

        return buildMessagesJson(subset);
    }

    private List<ChatMessage> getMessagePage(int startIndex) {
        int total = adapter.getMessageCount();
        // The end is capped by the request limit, not by startIndex plus a count. startIndex must
        // not exceed endIndex, or subList throws.
        int endIndex = Math.min(total, getRequestLimit());
        // Returns a view backed by adapter.items rather than a copy, so later changes to the
        // adapter list show through it.
        return adapter.items.subList(startIndex, endIndex);
    }

    private void sendMessageRequest(final List<ChatMessage> exchanges,
            final boolean create,
            final ChatMessage currentMessage,
            final int messageIndex) {
        // Returns early when the fragment is not attached to an activity, since every step below
        // needs one.
        if (getActivity() == null) {
            return;
        }
        prepareRequest();
        JSONObject payload = new JSONObject();
        JSONObject contentObj = new JSONObject();
        try {
            long assistantId = AppUtils.getAssistantId(getActivity());
            String requestId = ImageUtils.newRequestId();

            payload.put(ConstantStrings.getAssistantIdKey(), assistantId);
            payload.put(ConstantStrings.getRequestIdKey(), requestId);
            payload.put(ConstantStrings.getClientInfoKey(), ImageUtils.getClientInfo(getActivity()));

            contentObj.put(ConstantStrings.getModelKey(), modelId);
            if (includeModelFlag) {
                contentObj.put(ConstantStrings.getFlagKey(), true);
            }
            contentObj.put(ConstantStrings.getMessagesKey(), buildTrimmedMessagesJson(exchanges));
            payload.put(ConstantStrings.getBodyKey(), contentObj);

            // The checksum is computed after the body is attached and before its own key is added.
            // Reordering these lines changes what the checksum covers.
            String checksum = ImageUtils.computeChecksum(payload, getActivity(), assistantId, requestId);
            if (!TextUtils.isEmpty(checksum)) {
                payload.put(ConstantStrings.getChecksumKey(), checksum);
            }
        } catch (JSONException e) {
            refreshFirstItem();
            enableInputs();
            refreshMessageList();
            return;
        }

        u7c72u9f98u9c45u8836u9f98u9f47u7c3eu77e1 body = u7c72u9f98u9c45u8836u9f98u9f47u7c3eu77e1.籲齇鼕齇颱矡齇(u7c72u9f98u9b1au7c3eu7c72u77e1u9f98u7cf4u98b1.籲齇鼕齇颱矡齇("application/json"), ImageUtils.encodeBody(payload.toString()));

        u7c72u9f98u9c45u77e1u7cf4u7229u8c9cu7ac8u9f15.u7c72u9f47u9f15_2 builder = new u7c72u9f98u9c45u77e1u7cf4u7229u8c9cu7ac8u9f15.u7c72u9f47u9f15_2();
        builder.籲龘籲矡貜糴蠶蠶糴(ConstantStrings.getDecodedText15() + ConstantStrings.getDecodedText37());
        builder.籲龘癵貜(body);
        builder.籲齇龘矡鼕貜糴蠶(ConstantStrings.getDecodedText04(), ConstantStrings.getDecodedText09());
        builder.籲齇龘矡鼕貜糴蠶(ConstantStrings.getDecodedText05(), ConstantStrings.getDecodedText06());
        String apiKey = AppUtils.getAuthToken(getActivity());
        // The streaming call is made only when an auth token is stored. Without one, the request
        // goes through sendRequest instead.
        if (!apiKey.isEmpty()) {
            builder.籲齇龘矡鼕貜糴蠶(ConstantStrings.getAuthHeaderName(), ConstantStrings.getDecodedText35() + " " + apiKey);
            if (includeModelFlag) {
                builder.籲齇龘矡鼕貜糴蠶(ConstantStrings.getDecodedText01(), ConstantStrings.getDecodedText32());
            }
            u7c72u9f98u9c45u77e1u7cf4u7229u8c9cu7ac8u9f15 request = builder.籲齇龘鷙爩鼕();
            // The handle is kept in a field so it outlives this method.
            this.subscription = executor.籲龘齇竈齇鱅竈爩糴(request);
            subscription.籲齇齇鼕颱(new ChatStreamCallback(this, currentMessage, messageIndex, create, exchanges));
        } else {
            sendRequest(exchanges, create, currentMessage, messageIndex);
        }
    }

    /**
     * Returns true when the user is blocked from chatting. It only reads the count and never
     * increments it.
     */
    private boolean checkRateLimit() {
        long lastChatTime = AppUtils.getLastChatTime(getActivity());
        int chatCount = AppUtils.getChatCount(getActivity());

        // A stored time of zero means no chat has been recorded, so there is no limit to apply.
        if (lastChatTime == 0) {
            return false;
        }

        // Today's midnight is taken in the device's default time zone, so the daily quota resets
        // at local midnight.
        Calendar today = Calendar.getInstance(TimeZone.getDefault(), Locale.US);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        // The first chat on a new day resets the stored count and is allowed.
        if (lastChatTime < today.getTimeInMillis()) {
            AppUtils.setChatCount(getActivity(), 0);
            return false;
        }

        if (isPremium) {
            // Uses >=, so a limit of 10 allows counts 0 through 9 and blocks the eleventh chat.
            if (chatCount >= AppUtils.getPremiumChatLimit(getActivity())) {
                // The message must be shown on the UI thread.
                getActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                ImageUtils.showMessage(糴爩籲爩癵(R.string.message_rate_limited_purchased), 糴爩蠶鱅糴鬚鷙颱糴(), getActivity());
                            }
                        }
                );
                return true;
            }
            return false;
        }

        // Free users who reach their limit are sent to the upgrade screen instead of being shown a
        // message.
        if (chatCount >= AppUtils.getFreeChatLimit(getActivity())) {
            getActivity().startActivity(new Intent(getActivity(), UpgradeActivity.class).putExtra("source", 糴爩籲爩癵(R.string.upgrade_source_quota_exceeded)).putExtra("message", 糴爩籲爩癵(R.string.message_rate_limited)));
            return true;
        }

        return false;
    }

}
