package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentificationOptions;
import com.google.mlkit.nl.languageid.LanguageIdentifier;

import chat.ai.assistant.gpt.chatbot.AppDatabase;
import chat.ai.assistant.gpt.chatbot.ImageCache;
import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.model.Assistant;
import chat.ai.assistant.gpt.chatbot.data.model.ChatMessage;
import chat.ai.assistant.gpt.chatbot.data.model.ChatSession;
import chat.ai.assistant.gpt.chatbot.ui.activity.UpgradeActivity;
import chat.ai.assistant.gpt.chatbot.utils.AppUtils;
import chat.ai.assistant.gpt.chatbot.utils.BillingHelper;
import chat.ai.assistant.gpt.chatbot.utils.ImageUtils;
import chat.ai.assistant.gpt.chatbot.utils.MyLinearLayoutManager;
import chat.ai.assistant.gpt.chatbot.utils.PictureFiles;

import u7c72u9f47u9f15.u7c72u9f47u9f15.u7c72u9f47u9c45u8836u8836u9f47u7229u9f98.u7c72u9f47u9f47u9f15u98b1.u7c72u9f47u9c45u8836u8836u9f47u7229u9f98.u7c72u9f47u9f15_2;
import u7c72u9f47u9f15.u7c72u9f47u9f15.u7c72u9f47u9c45u8836u8836u9f47u7229u9f98.u7c72u9f47u9f47u9f15u98b1.u7c72u9f47u9c45u8836u8836u9f47u7229u9f98.u7c72u9f98;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Chat screen for one session and assistant: reads replies aloud through TextToSpeech, detects
 * their language with ML Kit and refreshes premium state from Play Billing.
 */
public class ChatFragment extends Fragment implements TextToSpeech.OnInitListener {

    private static final String CHAT_SESSION = "chatSession";
    private static final String ARG_3 = "isPrivate";
    /**
     * Request code whose OK result clears the shown messages and closes the host activity.
     */
    private static final int MSG_SHARE_ACTIVITY = 3001;
    Assistant assistant;
    ChatSession chatSession;
    ChatAdapter adapter;
    boolean isPrivate = false;
    boolean isPremium = false;
    private TextToSpeech tts;
    /**
     * sessionId is used as the voice language: either the "auto" value from resources or a
     * language tag passed to Locale.forLanguageTag.
     */
    private String modelName, sessionId = "0";
    private Purchase purchase = null;
    public BillingClient billingHelper;
    boolean soundEnabled = true;
    private u7c72u9f47u9f15_2 apiClient;
    private View layoutBottom, attachView;
    private ImageView attachIcon;
    private TextView caption;
    private MyLinearLayoutManager layoutManager;
    private Intent speechIntent;
    private String assistantName = "";
    private boolean hideAvatars;

    private LanguageIdentifier languageIdentifier;

    // Splits text into chunks that fit the TTS input limit, cutting at sentence ends
    // where possible, otherwise at word separators.
    private List<String> splitForTts(String text) {
        // One below the engine limit, so every chunk is strictly shorter than
        // getMaxSpeechInputLength().
        int ttsMaxLength = TextToSpeech.getMaxSpeechInputLength() - 1;
        int textLength = text.length();
        // Exclusive end of the last sentence end seen inside the current window; it only counts
        // while it is past substringStartPosition, so a stale value from an earlier chunk is never
        // reused.
        int substringEndPosition = -1;
        int substringStartPosition = 0;
        int substringEndPositionMax;
        List<String> result = new ArrayList<>();

        if (textLength > ttsMaxLength) {
            for (int i = 0; i < textLength; i++) {
                substringEndPositionMax = Math.min(textLength, substringStartPosition + ttsMaxLength);
                // Reached the last character of the window: cut here at a sentence end, else at
                // the last sentence end seen, else at the last word separator, else hard at the
                // window edge.
                if (i == substringEndPositionMax - 1) {
                    if (isSentenceEnd(text.charAt(i))) {
                        result.add(text.substring(substringStartPosition, substringEndPositionMax));
                        substringStartPosition = substringEndPositionMax;
                    } else {
                        // The window reaches the end of the text, so the rest becomes the final
                        // chunk and the loop ends on this index.
                        if (substringEndPositionMax == textLength) {
                            result.add(text.substring(substringStartPosition, textLength));
                        } else {
                            // Example: with ttsMaxLength 10 and a sentence end at index 2 only,
                            // the chunk is text[0, 3) and the next window starts at 3.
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
                                    // No word separator anywhere in the window, so the window is
                                    // cut at its full length.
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
                        substringEndPosition = i + 1;
                    }
                }
            }

        } else {
            // Text that already fits, including an empty string, yields a single chunk.
            result.add(text);
        }
        return result;
    }

    private void speakText(final String text, final UtteranceProgressListener lis, final boolean interrupt) {

        // Nothing is spoken until the language identifier exists.
        if (languageIdentifier == null) return;
        LanguageIdentificationOptions.Builder builder = new LanguageIdentificationOptions.Builder();
        builder.setConfidenceThreshold(0.2f);
        LanguageIdentification.getClient(builder.build());
        languageIdentifier.identifyLanguage(text)
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(@Nullable String languageCode) {
                        // getString needs an attached fragment, so results that arrive after
                        // detach are dropped.
                        if (getActivity() == null) return;
                        if (languageCode.equals("und") && sessionId.equals(getString(R.string.voice_response_language_auto_value))) {
                        }
                        if (tts != null) {
                            Locale locale;

                            // In auto mode ML Kit's "und" (undetermined) falls back to the device
                            // locale; otherwise the chosen tag wins over detection.
                            if (sessionId.equals(getString(R.string.voice_response_language_auto_value))) {
                                if (languageCode.equals("und")) {
                                    locale = Locale.getDefault();
                                } else {
                                    locale = Locale.forLanguageTag(languageCode);
                                }
                            } else {
                                locale = Locale.forLanguageTag(sessionId);
                            }
                            tts.setLanguage(locale);

                            tts.isLanguageAvailable(locale);
                            tts.setOnUtteranceProgressListener(lis);
                            // Utterance ids are "index_count", e.g. "0_3", "1_3", "2_3", so the
                            // listener can tell which chunk finished and how many there are.
                            List<String> parts = splitForTts(text);
                            int count = parts.size();
                            int i = 0;
                            for (String part : parts) {
                                if (i == 0) {
                                    // Only the first chunk may flush what is already queued; later
                                    // chunks are always appended so they play in order.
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
                            }
                        });

    }

    final void refreshFirstItem() {
        if (getActivity() == null) return;
        // Touches views, so it is posted to the UI thread for callers on other threads.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null when position 0 is not laid out, in which case nothing changes.
                View child = layoutManager.findViewByPosition(0);
                if (child != null) {
                    TextView tv1 = child.findViewById(R.id.tvWaitingDot);
                    if (tv1 != null) {
                        tv1.setVisibility(View.GONE);
                    }
                    View layoutToolbar = child.findViewById(R.id.layoutMessageToolbar);
                    if (layoutToolbar != null) {
                        // The message toolbar stays hidden while avatars are hidden.
                        layoutToolbar.setVisibility(hideAvatars ? View.GONE : View.VISIBLE);
                    }
                }
            }
        });
    }

    final void speakMessage(ChatMessage message, boolean fresh, int count) {
        if (getActivity() == null) return;
        // Speaks only fresh, non-blank messages and only while sound is enabled.
        if (fresh) {
            if (!message.text.trim().isEmpty()) {
                ImageView btn = null;
                if (soundEnabled) {
                    // count == -1 skips the button lookup and toggleSpeech gets a null button.
                    if (count != -1) {
                        int itemCount = adapter.getItemCount();
                        int intPosition = count;
                        // Keeps the position non-negative; e.g. 10 items and count 1 gives
                        // position 9.
                        if (itemCount >= intPosition) {
                            View child = layoutManager.findViewByPosition(itemCount - intPosition);
                            if (child != null) {
                                btn = child.findViewById(R.id.ivTTS);
                            }
                        }
                    }
                    toggleSpeech(btn, message, true);
                }
            }
        }
    }

    private void loadGifImage() {
        if (chatSession == null) return;
        // The session picture is shown only for premium users outside private mode, and only if
        // its file exists.
        if (!isPrivate && isPremium) {
            if (!TextUtils.isEmpty(chatSession.fileName)) {
                File pictureFile = PictureFiles.getBackgroundPicFile(chatSession.fileName, getActivity());
                if (pictureFile.exists()) {
                    Glide.with(getActivity())
                            .load(pictureFile)
                            .transform(new CircleCrop())
                            .into(attachIcon);
                }
            }
        }
    }

    private void updateTtsIndicator(int count) {
        if (isPrivate && attachView != null) {
            // INVISIBLE rather than GONE keeps the view's space in the layout.
            attachView.setVisibility(count == 0 ? View.VISIBLE : View.INVISIBLE);
        }

    }

    @Override
    public void onInit(int status) {

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == MSG_SHARE_ACTIVITY) {
                // With no messages there is nothing to clear, so the activity closes at once.
                if (adapter.getItemCount() == 0) {
                    getActivity().finish();
                } else {
                    // Clearing goes through the database executor; the activity is finished on the
                    // UI thread only after the clear returns.
                    AppDatabase.databaseExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // background thread
                            AppDatabase.getDatabase(getActivity().getApplicationContext()).getThirdDao().clear(adapter.messages);
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getActivity().finish();
                                }
                            });
                        }
                    });
                }
            } else if (requestCode == 9000) {
                if (data != null) {
                    Uri uri = data.getData();
                    // generate temporary filename
                    final String fileName = ImageUtils.newTempFileName();
                    AppUtils.setPendingPath(getActivity(), fileName);
                    // Dropping the cached image makes the avatar reload from the new file.
                    ImageCache.getInstance().setImage(null);
                    ContentResolver contentResolver = getActivity().getContentResolver();
                    // The MIME type is read from the content Uri so a GIF pick can be detected.
                    String type = contentResolver.getType(uri);
                    ImageUtils.copyToFile(getActivity(), uri, fileName, this.chatSession.fileName);
                    // refresh avatar
                    adapter.refreshAvatar();

                    // A selected GIF also opens the upgrade screen, tagged with its source.
                    if ("image/gif".equals(type)) {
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

        // The fragment needs its arguments; without them the host activity is closed.
        if (getArguments() != null) {
            assistant = getArguments().getParcelable("ai");
            chatSession = getArguments().getParcelable(CHAT_SESSION);
            // The "forwardMessage" argument is stored as modelName.
            modelName = getArguments().getString("forwardMessage");
            isPrivate = getArguments().getBoolean(ARG_3);

            apiClient = new u7c72u9f47u9f15_2(getActivity(), new u7c72u9f98());

            // Starts from the stored premium flag; the billing check below may overwrite it once
            // connected.
            this.isPremium = AppUtils.isPremiumUser(getActivity());

            BillingClient.Builder builder = BillingClient.newBuilder(getActivity());
            builder.setListener(new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {

                }

            });
            // Play Billing requires pending purchases to be enabled before build().
            builder.enablePendingPurchases();
            billingHelper = builder.build();
            billingHelper.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    // The setup callback can arrive after the fragment is detached.
                    if (getActivity() == null) return;
                    if (billingHelper.isReady()) {
                        BillingHelper.checkSubscriptions(billingHelper, getActivity(), new BillingHelper.PurchaseListener() {
                            @Override
                            public void onPurchaseResult(boolean state, Purchase purchase) {
                                // The purchase is kept together with the new premium state before
                                // the UI is refreshed.
                                isPremium = state;
                                ChatFragment.this.purchase = purchase;
                                refreshPremiumState();
                            }
                        });
                    } else {
                        // When billing is not ready, the UI is refreshed with the stored premium
                        // flag.
                        refreshPremiumState();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        } else {
            getActivity().finish();
        }
    }

}
