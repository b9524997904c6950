package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.u7c72u9f47u9c45u8836u8836u9f47u7229u9f98_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import chat.ai.assistant.gpt.chatbot.AppDatabase;
import chat.ai.assistant.gpt.chatbot.LiveDataHolder;
import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.dao.TreeIndex;
import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.data.model.ChatSession;
import chat.ai.assistant.gpt.chatbot.utils.AppUtils;
import chat.ai.assistant.gpt.chatbot.utils.BillingHelper;
import chat.ai.assistant.gpt.chatbot.utils.DateUtils;
import chat.ai.assistant.gpt.chatbot.utils.ImageUtils;
import chat.ai.assistant.gpt.chatbot.utils.MyLinearLayoutManager;
import chat.ai.assistant.gpt.chatbot.utils.MyRecyclerView;
import chat.ai.assistant.gpt.chatbot.utils.PermissionDialogs;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.mlkit.nl.languageid.LanguageIdentifier;

import core.http.request.call.RequestCall;
import core.net.api.client.service.ApiClient;
import core.net.api.client.service.StatusCallback;
import core.service.connection.Connector;

import java.util.Locale;

public class ChatFragment extends Fragment implements TextToSpeech.OnInitListener
{

    boolean isBusy = false;
    boolean darkTheme = false;
    private String initialText = "";
    AiAssistant assistant;
    ChatSession chatSession;
    private ApiClient apiClient;
    private EditText inputField;
    private MyLinearLayoutManager layoutManager;
    public MyRecyclerView messageList;

    boolean isPremium = false;

    private Purchase pendingPurchase = null;

    private LanguageIdentifier languageIdentifier;

    public BillingClient billingHelper;

    private RequestCall currentRequest = null;
    private Connector connector = null;
    public TextView titleView;
    private TextToSpeech tts;

    private boolean hideAvatars;

    private SpeechRecognizer speechRecognizer;
    private Intent speechIntent;
    private View cardView, attachView;
    private TextView localeText, hintText;
    private Locale locale;
boolean includeModelFlag = true;

    boolean autoPlay = true, soundEnabled = true;
    private boolean persistEnabled = true;

    private String sessionId = "0";



    @Override
    public void 糴癵矡貜鬚()
    {
        super.糴癵矡貜鬚();

        // The connector is reconnected only when it is ready and not yet connected.
        if (connector != null && connector.isReady() && !connector.isConnected())
        {
            connector.connect();
        }

        if (languageIdentifier != null)
        {
            languageIdentifier.close();
        }

        if (tts != null)
        {
            // Speech is stopped before shutdown, so a playing utterance ends before the engine is
            // released.
            tts.stop();
            tts.shutdown();
        }
        voiceInput = null;

        currentRequest = null;

        if (apiClient != null)
        {
            apiClient.shutdown();
        }
    }

    @Override
    public void 糴癵蠶爩齇()
    {
        super.糴癵蠶爩齇();

        if (!darkTheme)
        {

            // The text is read on the calling thread because the view must not be touched from the
            // executor thread.
            final String text = inputField.getText().toString();

            // The draft is saved only when the field differs from initialText.
            if (!text.equals(initialText))
            {

                // Database writes run on databaseExecutor, off the main thread.
                AppDatabase.databaseExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        TreeIndex dao = AppDatabase.getDatabase(籲龘蠶籲蠶鼕().getApplicationContext()).getSecondDao();

                        if (chatSession != null)
                        {
                            chatSession.text = text;
                            chatSession.timestamp = System.currentTimeMillis();

                            dao.detach(chatSession);
                        }
                        else
                        {
                            dao.keyOf(new ChatSession(assistant.id, "", "", text, false, "", "",  System.currentTimeMillis()));
                        }

                        // Posted to the main looper after the write completes, so the update is
                        // delivered on the main thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                LiveDataHolder.getInstance().setValue(null);

                            }
                        });
                    }
                });
            }
            else if (isBusy && text.isEmpty())
            {
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        LiveDataHolder.getInstance().setValue(null);
                    }

                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 1001 must match the request code used in startVoiceInput and in the dialog retry below.
        if (requestCode == 1001)
        {
            // An empty grantResults, as when the request is cancelled, matches neither branch and
            // nothing happens.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // After a grant, voice input always restarts with startExit true, whatever value
                // the first call passed.
                startVoiceInput(true);
            }
            else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
            {
                PermissionDialogs.showRecordAudioPermissionDialog(籲龘蠶籲蠶鼕(), 糴爩籲爩癵(R.string.message_turn_on_record_audio_permission_prompt), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Asking again brings the result back here with the same code, so each
                        // denial shows the dialog again.
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1001);
                    }
                });
            }
        }
    }

    @Override
    public void 糴癵鬚貜簾齇()
    {
        super.糴癵鬚貜簾齇();

        DateUtils.initialize(籲龘蠶籲蠶鼕());

        hideAvatars = AppUtils.isHideAvatars(籲龘蠶籲蠶鼕());

        autoPlay = AppUtils.isAutoPlay(籲龘蠶籲蠶鼕());
        soundEnabled = AppUtils.isSoundEnabled(籲龘蠶籲蠶鼕());
        persistEnabled = AppUtils.isPersistEnabled(籲龘蠶籲蠶鼕());

        sessionId = AppUtils.loadSessionId(this.籲龘蠶籲蠶鼕());

        // When billing is not ready, isPremium and pendingPurchase keep their earlier values,
        // false and null at first.
        if (billingHelper.isReady())
        {
                 BillingHelper.checkSubscriptions(billingHelper, 籲龘蠶籲蠶鼕(), new BillingHelper.PurchaseListener()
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

    public void startVoiceInput(boolean startExit)
    {
        if (u7c72u9f47u9c45u8836u8836u9f47u7229u9f98_2.籲齇鱅蠶蠶齇爩龘(籲龘蠶籲蠶鼕(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1001);
        }
        else
        {
            hintText.setText(糴爩籲爩癵(R.string.voice_chat_status_initializing));

            showCardWithAnimation(startExit);

            // The language is set on every start, so a locale change applies to the next session;
            // Locale.US gives "en-US".
            speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale.toLanguageTag());
            localeText.setText(locale.getDisplayName());

            // The card is already shown when startListening runs, so a failure is only reported to
            // Crashlytics and not rethrown.
            try
            {
                speechRecognizer.startListening(speechIntent);
            }
            catch (Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }


    public void checkAccess()
    {
        // Returns with no status check when there is no apiClient, no activity, or
        // ImageUtils.canUse is false.
        if (apiClient==null)
        {
            return;
        }

        FragmentActivity activity = 籲龘蠶籲蠶鼕();

        if (activity == null)
        {
            return;
        }

        if (!ImageUtils.canUse(activity, false))
        {
            return;
        }

        final int status = AppUtils.getStatusCode(籲龘蠶籲蠶鼕());

        final long lastTimestamp = AppUtils.getLastTimestamp(籲龘蠶籲蠶鼕());
        long currentTimestamp = AppUtils.getCurrentTime(籲龘蠶籲蠶鼕());

        // re-check when the stored status is older than 55 minutes or unusable
        if (currentTimestamp - lastTimestamp > 3300000 || status == -1 || ImageUtils.isError(status))
        {
            // Callbacks can arrive after the fragment has left its activity, so the activity is
            // fetched again and the result is dropped when it is null.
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

                    FragmentActivity activity = 籲龘蠶籲蠶鼕();

                    if (activity == null)
                    {
                        return;
                    }

                    // This tests the stored status read before the request, not the fresh
                    // statusCode, so new values are saved only when the stored status was not an
                    // error.
                    if (!ImageUtils.isError(status))
                    {
                        AppUtils.setStatusCode(activity, statusCode);
                        AppUtils.setErrorMessage(activity, message);
                        AppUtils.setErrorDetail(activity, detail);

                        long currentTimestamp = AppUtils.getCurrentTime(activity);

                        AppUtils.setTimestamp(activity, currentTimestamp);
                    }

                    String sessionId = AppUtils.getStoredSessionId(activity);

                    // With no stored session id the paywall is shown and no other check runs.
                    if (sessionId.isEmpty())
                    {
                        ImageUtils.showPaywall(activity, billingHelper, pendingPurchase, null);
                        return;
                    }

                    boolean trialPeriod = ImageUtils.isSameSession(activity, sessionId);

                    // The paywall is shown whenever trialPeriod and isPremium disagree; when they
                    // agree, the status checks below decide.
                    if (!trialPeriod && isPremium)
                    {
                        ImageUtils.showPaywall(activity, billingHelper, pendingPurchase, null);
                    }
                    else if (trialPeriod && !isPremium)
                    {
                        ImageUtils.showPaywall(activity, billingHelper, pendingPurchase, null);
                    }
                    else if (ImageUtils.isError(status))
                    {

                    }
                    else if (status!=statusCode || currentTimestamp - lastTimestamp>=3300000)
                    {
                        ImageUtils.showPaywall(activity, billingHelper, pendingPurchase, null);
                    }
                }
            });
        }
    }

}
