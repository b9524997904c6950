package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import chat.ai.assistant.gpt.chatbot.AppDatabase;
import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.LiveDataHolder;
import chat.ai.assistant.gpt.chatbot.data.dao.ChatMessageDao;
import chat.ai.assistant.gpt.chatbot.data.dao.ChatSessionDao;
import chat.ai.assistant.gpt.chatbot.ui.activity.ChatSessionActivity;
import chat.ai.assistant.gpt.chatbot.ui.activity.HeyGPTActivity;
import chat.ai.assistant.gpt.chatbot.ui.activity.VoiceChatSettingsActivity;
import chat.ai.assistant.gpt.chatbot.utils.MyLinearLayoutManager;
import chat.ai.assistant.gpt.chatbot.utils.MyRecyclerView;
import chat.ai.assistant.gpt.chatbot.utils.ImageUtils;
import chat.ai.assistant.gpt.chatbot.utils.AppUtils;
import chat.ai.assistant.gpt.chatbot.data.entity.AiAssistant;
import chat.ai.assistant.gpt.chatbot.data.entity.ChatSession;
import chat.ai.assistant.gpt.chatbot.data.entity.ChatMessage;
import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentificationOptions;
import com.google.mlkit.nl.languageid.LanguageIdentifier;
import u7c72u9f47u9f15.u7c72u9f47u9f47.u7c72u9f47u9c45u8836u8836u9f47u7229u9f98.u7c72u9f98u9b1au9dd9u7ac8u7ac8u7ac8u8836u9f98;

import java.io.File;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * This fragment shows one chat session: the message list, the input field, the session menu and a
 * speech-recognition card. The text-to-speech engine created in onCreateView reports readiness
 * through this class as its OnInitListener.
 */
public class ChatFragment extends Fragment implements TextToSpeech.OnInitListener {

    FirebaseAnalytics analytics;

    private EditText inputField;
    public MyRecyclerView messageList;
    public TextView titleView;
    ChatSession chatSession;
    MessageAdapter adapter;
    AiAssistant assistant;
    ViewGroup rootContainer;

    private View voiceChatButton;

    private View sendButton;

    private ImageView sendIcon;

    private ImageView newChatButton;

    private View cardView;


    private ImageView moreButton;


    public boolean cardVisible = false;

    private View privateEmptyInfo;

    private ImageView backgroundImage;

    private boolean reverseLayout = true;

    private TextToSpeech tts;
    private boolean isSpeaking = false;

    private TextView hintText;
    private TextView localeText;
    private Locale locale;
    private SpeechRecognizer speechRecognizer;
    private Intent speechIntent;

    private u7c72u9f98u9b1au9dd9u7ac8u7ac8u7ac8u8836u9f98 httpClientBuilder;


    private List<ChatMessage> messages;

    private MyLinearLayoutManager layoutManager;




    private String modelId = "";

    private boolean encodingLoaded = false;

    private String initialText = "";


    private LanguageIdentifier languageIdentifier;

    private String pendingText;

    private u7c72u9f47u9f15.u7c72u9f47u9f15u9f47u98b1u77e1u9f47.u7c72u9f47u9c45u8836u8836u9f47u7229u9f98.u7c72u9f98u7c72u7c3eu7c3eu9f15u8c9cu9f98.u7c72u9f47u9f15_2 encoding = null;

    boolean privateChat = false;



    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {


        analytics = FirebaseAnalytics.getInstance(getActivity());

        Bundle bundle = new Bundle();
        // privateChat must be set before the view is created. It picks the layout, and private
        // chats also skip loading stored messages and the saved prompt further down.
        if (privateChat) {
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
                encodingRegistry = u7c72u9f47u9f15.u7c72u9f47u9f15u9f47u98b1u77e1u9f47.u7c72u9f47u9c45u8836u8836u9f47u7229u9f98.u7c72u9f98u7675.籲齇鱅蠶蠶齇爩龘();
                encoding = encodingRegistry.籲齇鱅蠶蠶齇爩龘(u7c72u9f47u9f15.u7c72u9f47u9f15u9f47u98b1u77e1u9f47.u7c72u9f47u9c45u8836u8836u9f47u7229u9f98.u7c72u9f98u7c72u7c3eu7c3eu9f15u8c9cu9f98.u7c72u9f47u9f47u9f15u98b1_2.CL100K_BASE);
                encodingLoaded = true;
            }
        }).start();


        modelId = AppUtils.getSelectedModelId(getActivity());


        // With a confidence threshold of 0.2, the identifier reports a language only when its
        // confidence reaches 0.2. Below that, ML Kit answers with "und".
        LanguageIdentificationOptions identifierOptions =
                new LanguageIdentificationOptions.Builder()
                .setConfidenceThreshold(0.2f)
                        .build();
        languageIdentifier =
                LanguageIdentification.getClient(identifierOptions);


        tts = new TextToSpeech(getActivity(), this);




        messageList = rootContainer.findViewById(R.id.rvChatList);
        reverseLayout = true;
        layoutManager = new MyLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, reverseLayout);
        messageList.setLayoutManager(layoutManager);
        messageList.setItemAnimator(null);
        messages = new ArrayList<>();
        adapter = new MessageAdapter(messages);
        messageList.setAdapter(adapter);

        // Only a null update is acted on here. It reloads the assistant by its current id, which
        // requires assistant to be set already, and it closes the activity if that row no longer
        // exists. Non-null updates are ignored.
        LiveDataHolder.getInstance().load(getActivity(), new Observer<AiAssistant>() {

            @Override
            public void onChanged(AiAssistant updated) {
                // Callbacks can arrive after the fragment has detached, when getActivity() returns
                // null.
                if (getActivity() == null) {
                    return;
                }
                if (updated == null) {
                    // The database read runs on the shared executor. The title and the adapter
                    // refresh are posted back to the main looper because views may only be touched
                    // there.
                    AppDatabase.databaseExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            AppDatabase database = AppDatabase.getDatabase(getActivity().getApplicationContext());
                            AiAssistant data = database.assistantDao().getById(assistant.id);
                            if (data == null) {
                                getActivity().finish();
                                return;
                            }
                            assistant = data;

                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // This follows the same title rule as the initial setup: a
                                    // non-empty session name is kept, otherwise the assistant's
                                    // name is shown.
                                    if (chatSession != null) {
                                        if (chatSession.name.isEmpty()) {
                                            titleView.setText(assistant.name);
                                        }
                                    } else {
                                        titleView.setText(assistant.name);
                                    }
                                    adapter.refresh();
                                }
                            });
                        }
                    });
                }
            }
        });



        if (!privateChat) {
            AppDatabase.databaseExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // With no session the adapter receives an empty list, so a new chat starts
                    // blank.
                    ChatMessageDao dao = AppDatabase.getDatabase(getActivity().getApplicationContext()).messageDao();

                    List<ChatMessage> collected = new ArrayList<>();
                    if (chatSession != null) {
                        collected = dao.getMessages(chatSession.id);
                    }

                    final List<ChatMessage> finalCollected = collected;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The DAO's message order is kept as is while the layout manager is
                            // reversed. The list is flipped only for a top-down layout, and not
                            // while speech output is running.
                            if (!isSpeaking && !reverseLayout) {
                                Collections.reverse(finalCollected);
                            }
                            adapter.setMessages(finalCollected);
                        }
                    });
                }
            });
        }

        // The client is created with a direct connection, using Proxy.NO_PROXY, and three separate
        // 30-second limits.
        httpClientBuilder = new u7c72u9f98u9b1au9dd9u7ac8u7ac8u7ac8u8836u9f98();
        httpClientBuilder.籲龘龘(Proxy.NO_PROXY);
        httpClientBuilder.籲龘龘矡鱅鷙(30L, TimeUnit.SECONDS);
        httpClientBuilder.籲龘龘鬚齇鬚鱅爩鷙(30L, TimeUnit.SECONDS);
        httpClientBuilder.籲龘齇蠶颱爩竈(30L, TimeUnit.SECONDS);


        titleView = rootContainer.findViewById(R.id.tvTitle);
        // A session with a non-empty name shows that name. An unnamed session, or no session at
        // all, shows the assistant's name, which means assistant must already be set.
        if (chatSession != null) {
                    if (chatSession.name.isEmpty()) {
                        titleView.setText(assistant.name);
                    } else {
                titleView.setText(chatSession.name);
                    }
                } else {
                    titleView.setText(assistant.name);
                }
        inputField = rootContainer.findViewById(R.id.etInput);
        newChatButton = rootContainer.findViewById(R.id.ivNewChat);

        moreButton = rootContainer.findViewById(R.id.ivMore);


        // The stored prompt is pre-filled only for non-private sessions that have one. initialText
        // keeps a copy of it.
        if (!privateChat) {
            if (chatSession != null && !TextUtils.isEmpty(chatSession.prompt)) {
                initialText = chatSession.prompt;
                inputField.setText(initialText);
            }
        }
        if (chatSession == null) {
            focusInputField();
            updateVisibility();
        }

        // Pending text is inserted after the prompt pre-fill, so it is applied on top of any
        // restored prompt.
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

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (privateChat) {
                    AiSelectBottomSheet dialog = AiSelectBottomSheet.newInstance(getString(R.string.event_private_chat));

                    dialog.setListener(new AiSelectBottomSheet.SelectionListener() {
                        @Override
                        public void onSelected(long id) {

                            // The sheet may report a selection after the fragment has detached.
                            if (getActivity() == null) {
                                return;
                            }

                            AppUtils.saveAiId(getActivity(), id);

                            if (getActivity() instanceof ChatSessionActivity) {
                                ((ChatSessionActivity)getActivity()).loadSession(id);
                            }
                        }
                        @Override public void onDismiss() { }
                    });

                    dialog.show(getActivity().getSupportFragmentManager(), "");
                } else {
                    ChatSessionManagerSheet dialog = ChatSessionManagerSheet.newInstance(chatSession, assistant, adapter.getItemCount());
                    dialog.setActionListener(new ChatSessionManagerSheet.SessionActionListener() {
                        @Override
                        public void onScrollToLast() {
                            // The count is read when the callback fires. Scrolling waits 350 ms,
                            // and an empty list is skipped so that count - 1 never becomes -1.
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
                        public void onRenameRequested() {
                            showRenameDialog();
                        }

                        @Override
                        public void onDeleteRequested() {
                            showDeleteDialog(true);
                        }

                        @Override
                        public void onDeleteCancelled() {
                            showDeleteDialog(false);
                        }

                        @Override
                        public void onBackgroundPicked(Uri uri) {
                            // Only the generated file name is stored on the session, not a full
                            // path. The in-memory session is changed first, then written on the
                            // database executor.
                            String generatedFileName = ImageUtils.generateName();
                            getActivity().getContentResolver().getType(uri);

                            ImageUtils.saveImage(getActivity(), uri, generatedFileName, AppUtils.getBackgroundDir(getActivity()));
                            chatSession.backgroundPath = generatedFileName;
                            loadGifImage();
                            AppDatabase.databaseExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    AppDatabase.getDatabase(getActivity().getApplicationContext()).sessionDao().update(chatSession);
                                }
                            });
                        }

                        @Override
                        public void onBackgroundCleared() {
                            // There is nothing to clear when no background is set.
                            if (TextUtils.isEmpty(chatSession.backgroundPath)) {
                                return;
                            }

                            // Delete the file from storage
                            File bgDir = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "background_pics");
                            File file = new File(bgDir, chatSession.backgroundPath);
                            // The result of delete is not checked, so a missing file still lets
                            // the stored path be cleared.
                            file.delete();

                            // Clear the path in the DB
                            AppDatabase.databaseExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    ChatSessionDao dao = AppDatabase.getDatabase(getActivity().getApplicationContext()).sessionDao();
                                    chatSession.backgroundPath = "";
                                    dao.update(chatSession);

                                    // Glide may only clear the view on the UI thread, so the clear
                                    // is posted back after the database write.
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
                // The activity is restarted with the same assistant and the current one is
                // finished, so the old chat does not stay on the back stack.
                getActivity().startActivity(
                        new Intent(getActivity(), ChatSessionActivity.class)
                        .putExtra("aiID", assistant.id)
                        .putExtra("source", getString(R.string.source_new_chat)));
                getActivity().finish();
            }
        });

        ImageView ivNavigateUp = rootContainer.findViewById(R.id.ivNavigateUp);
        // Inside HeyGPTActivity the screen acts as an overlay. It shows a close icon and hides the
        // session menu and the new-chat button.
        if (getActivity() instanceof HeyGPTActivity) {
            ivNavigateUp.setImageResource(R.drawable.ic_close);
            moreButton.setVisibility(View.GONE);
            newChatButton.setVisibility(View.GONE);
        }

        ivNavigateUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        backgroundImage = rootContainer.findViewById(R.id.ivBackground);
        loadGifImage();


        voiceChatButton = rootContainer.findViewById(R.id.btnVoiceChat);
        voiceChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleVoiceChat(true);
            }
        });

        cardView = rootContainer.findViewById(R.id.cardSpeechRecognition);
        ImageView closeIcon = cardView.findViewById(R.id.ivCloseCard);
        hintText = cardView.findViewById(R.id.tvStatus);
        localeText = cardView.findViewById(R.id.tvLocale);
        View localeLayout = cardView.findViewById(R.id.layoutLocale);

        localeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An ordered broadcast asks the Google app for the recognizer's supported
                // languages. The answer arrives in this receiver's result extras.
                Intent intent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
                intent.setPackage("com.google.android.googlequicksearchbox");
                getActivity().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (getActivity() == null) {
                            return;
                        }

                        // getResultExtras(true) creates an empty bundle when no result was set, so
                        // a missing reply falls through to the bundled lists.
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

                        // On Android 10 and above the fallback list is the 120 bundled tags plus 6
                        // extra ones. Older releases get only the 120.
                        if (!hasTags) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                String[] tags120 = getResources().getStringArray(R.array.speech_recognition_language_tags_120);
                                String[] tags6 = getResources().getStringArray(R.array.speech_recognition_language_tags_additional_6);
                                tagsSize = tags120.length + tags6.length;
                                tags = new String[tagsSize];
                                System.arraycopy(tags120, 0, tags, 0, tags120.length);
                                System.arraycopy(tags6, 0, tags, tags120.length, tags6.length);
                            } else {
                                tags = getResources().getStringArray(R.array.speech_recognition_language_tags_120);
                                tagsSize = tags.length;
                            }
                        }

                        // Sorting is done by tag, not by display name, so the dialog follows tag
                        // order.
                        Arrays.sort(tags);

                        // An empty list can only come from empty resource arrays. In that case no
                        // dialog is shown.
                        if (tagsSize == 0) {
                            return;
                        }

                        String selectedTag = AppUtils.getSpeechLanguage(getActivity());

                        // Slot 0 of both arrays holds the "auto" entry, and the real tags are
                        // shifted up by one. For example, 126 tags give 127 entries, with tags at
                        // indices 1 to 126. selectedTagIndex stays 0, meaning auto, when the saved
                        // tag is not in the list.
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

                        new u7c72u9f47u9f15.u7c72u9f47u9f15.u7c72u9f47u9c45u8836u8836u9f47u7229u9f98.u7c72u9f47u9f15u9f47u98b1u77e1u9f47.u7c72u9f98u8c9cu7c3eu77e1u77e1.u7c72u9f47u9f15_2(getActivity())
                                .籲龘蠶糴竈貜(getString(R.string.title_voice_chat_language))
                                .籲龘蠶籲蠶鼕(languageNames, selectedTagIndex, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int which) {
                                        // The dialog index maps straight into languageTags because
                                        // both arrays use the same offset of one. Index 0 stores
                                        // the auto value and resolves to the device's default
                                        // locale.
                                        AppUtils.setSpeechLanguage(getActivity(), languageTags[which]);
                                        LiveDataHolder.getLanguageSelection().setValue(null);
                                        if (which == 0) {
                                            locale = Locale.getDefault();
                                        } else {
                                            locale = Locale.forLanguageTag(languageTags[which]);
                                        }

                                        // speechIntent is created later in onCreateView. It is
                                        // still set before this can run, because the click can
                                        // only happen once the view has been returned.
                                        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale.toLanguageTag());
                                        localeText.setText(locale.getDisplayName());
                                        dialog.dismiss();
                                    }
                                }).籲龘癵(getString(R.string.title_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }

                                }).籲龘龘(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {

                                    }

                                }).籲齇鱅蠶蠶齇爩龘().show();
                    }
                }, null, 1234, null, null);
            }
        });

        // The saved speech language is resolved the same way as in the dialog, with the auto value
        // mapping to the device's default locale.
        String selectedLang = AppUtils.getSpeechLanguage(getActivity());
        if (selectedLang.equals(getString(R.string.speech_recognition_language_auto_value))) {
            locale = Locale.getDefault();
        } else {
            locale = Locale.forLanguageTag(selectedLang);
        }

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideWithAnimation();
                // Closing the card also cancels any recognition that is running, not just the
                // animation.
                speechRecognizer.cancel();
            }
        });

        ImageView settingsIcon = cardView.findViewById(R.id.ivSettings);
        settingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getActivity(), VoiceChatSettingsActivity.class));
            }
        });

        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());
        speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Partial results are requested so onPartialResults can show live text while the user
        // speaks.
        speechIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

        RecognitionListener listener = new RecognitionListener() {


            @Override
            public void onReadyForSpeech(Bundle bundle) {
                if (getActivity() == null) {
                    return;
                }
                hintText.setText(getActivity().getString(R.string.voice_chat_status_ready_for_speech_message));
            }

            @Override
            public void onBeginningOfSpeech() {
                if (getActivity() == null) {
                    return;
                }
                hintText.setText(getString(R.string.voice_chat_status_listening));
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
                // Recognition ends on its own after speech stops, so the card hides itself if it
                // is still showing.
                if (cardVisible) {
                    hideWithAnimation();
                }
            }

            @Override
            public void onError(int i) {
                if (getActivity() != null) {
                    String message = getString(R.string.voice_chat_status_error);
                    switch (i) {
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

                    hintText.setText(message);
                }

                // The card is hidden one second after any error so the user can read the message.
                // Attachment is checked again when the delay runs out.
                hintText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        if (cardVisible) {
                            hideWithAnimation();
                        }
                    }
                }, 1000L);
            }

            @Override
            public void onResults(Bundle bundle) {
                // Only the top hypothesis is used, trimmed. Blank results are shown but never
                // sent.
                ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (matches != null && !matches.isEmpty()) {
                    final String result = matches.get(0).trim();
                    hintText.setText(result);
                    if (!result.isEmpty()) {
                        sendMessage(result, true);
                    }
                }
            }

            @Override
            public void onPartialResults(Bundle bundle) {
                // Partial text is only displayed. It is not trimmed and never sent.
                ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (matches != null && !matches.isEmpty()) {
                    String result = matches.get(0);
                    if (!result.isEmpty()) {
                        hintText.setText(result);
                    }
                }
            }

            @Override
            public void onEvent(int i, Bundle bundle) {}
        };

        speechRecognizer.setRecognitionListener(listener);


        return rootContainer;
    }

}
