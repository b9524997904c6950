/*
 * Builds the settings list from R.xml.preferences and attaches a click handler to each entry, most
 * of which hand off to ShareUtils, ClipboardUtils, ImageUtils or AppUtils and log to Firebase
 * Analytics. Both language entries build a single-choice dialog of auto plus sorted tags and write
 * the choice through AppUtils. The speech-input list comes from an ordered broadcast result, with
 * bundled arrays as fallback. The spoken-reply list comes from a TextToSpeech engine kept in a
 * field that onInit, the dismiss listener and releaseTextToSpeech share and clear.
 * updateLanguageSummary serves both the initial setup and a LiveDataHolder observer.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import chat.ai.assistant.gpt.chatbot.LiveDataHolder;
import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.utils.AppUtils;
import chat.ai.assistant.gpt.chatbot.utils.ClipboardUtils;
import chat.ai.assistant.gpt.chatbot.utils.ImageUtils;
import chat.ai.assistant.gpt.chatbot.utils.ShareUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

/**
 * Preference screen for sharing, feedback, links, the app version and the two voice language
 * pickers (speech input and spoken replies).
 */
public class SettingsPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Non-null from the tap that creates an engine until the picker closes or releaseTextToSpeech
     * runs; while it is set, further taps on the spoken-reply entry do nothing.
     */
    private TextToSpeech textToSpeech;
    /**
     * One instance per fragment, obtained from the activity context; every event this screen logs
     * goes through it.
     */
    private FirebaseAnalytics analytics;


    /**
     * Shows the stored speech-input language. The auto value shows the auto prefix plus the
     * device's current default locale name, read each time, so it follows system language changes.
     * Any other value is treated as a BCP 47 tag.
     */
    private void updateLanguageSummary(Preference voiceLanguagePref) {

        // Falls back to the auto value when nothing is stored, so a fresh install shows the auto
        // summary.
        String languageTag = AppUtils.getSpeechLanguage(getActivity());

        // For example a stored fr-FR shows French (France) on an English device, while the auto
        // value shows the auto prefix, a dash and the default locale's name.
        voiceLanguagePref.setSummary(
                (languageTag.equals(getString(R.string.speech_recognition_language_auto_value))) ?
                        getString(R.string.speech_recognition_language_auto_prefix) + " - " + Locale.getDefault().getDisplayName() :
                        Locale.forLanguageTag(languageTag).getDisplayName()
        );
    }


    /**
     * The source string is stored in the arguments bundle so it survives fragment re-creation, and
     * is read back in onActivityCreated.
     */
    public static SettingsPreferencesFragment newInstance(String source) {
        SettingsPreferencesFragment settingsFragment = new SettingsPreferencesFragment();
        Bundle arguments = new Bundle();
        // The key source must match the key read back in onActivityCreated.
        arguments.putString("source", source);
        settingsFragment.setArguments(arguments);
        return settingsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // PreferenceFragmentCompat calls onCreatePreferences from inside super.onCreate, so the
        // preferences, listeners and observer are in place before any view exists.
        super.onCreate(savedInstanceState);
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Runs after the view is created, so the list that setDivider styles already exists.
        super.onActivityCreated(savedInstanceState);
        // A ColorDrawable reports no intrinsic height, so the explicit height set next is what
        // gives the divider its size.
        setDivider(new ColorDrawable(getResources().getColor(R.color.grey_250)));
        // The divider is one pixel high in the grey_250 color.
        setDividerHeight(1);

        // Arguments can be absent when the fragment was built without newInstance, so a null
        // source is allowed.
        String source = (getArguments() != null) ? getArguments().getString("source") : null;

    }



    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    /**
     * Runs once per fragment creation, from super.onCreate; rootKey is passed straight through, so
     * a null key shows the whole XML tree.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // Assigned before any click listener is set, because the share and copy listeners log
        // through this field.
        analytics = FirebaseAnalytics.getInstance(getActivity());
        // Logged every time the preferences are created, including when the fragment is re-created
        // after a configuration change, with no parameters.
        analytics.logEvent(getString(R.string.event_settings_fragment), null);

        // Must run before any findPreference call. Every key looked up below must exist in
        // R.xml.preferences, or findPreference returns null and the chained call throws.
        setPreferencesFromResource(R.xml.preferences, rootKey);

        findPreference(getString(R.string.key_share_app)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Shares the text from AppUtils.getShareText, which embeds the same link the copy
                // entry puts on the clipboard.
                ShareUtils.shareText(getActivity(), AppUtils.getShareText(getActivity()));

                Bundle eventParameters = new Bundle();
                // The parameter key and the type value both come from string resources, so the
                // analytics names change only there.
                eventParameters.putString(getString(R.string.event_key_type), getString(R.string.type_invite_friends));

                // Share and copy-link log the same event name and are told apart only by the type
                // parameter.
                analytics.logEvent(getString(R.string.event_share_app), eventParameters);

                // Returning true tells the preference framework the click was handled, so no
                // default handling follows.
                return true;
            }
        });
        findPreference(getString(R.string.key_copy_app_link)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Copies the stored share URL, or the store listing link built from the package
                // name when none is stored.
                ClipboardUtils.copyToClipboard(getActivity(), AppUtils.getAppLink(getActivity()));
                Toast.makeText(getActivity(), getString(R.string.message_copied_to_clipboard),
                        Toast.LENGTH_LONG).show();

                Bundle eventParameters = new Bundle();
                eventParameters.putString(getString(R.string.event_key_type), getString(R.string.type_copy_app_url));

                analytics.logEvent(getString(R.string.event_share_app), eventParameters);

                return true;
            }
        });
        findPreference(getString(R.string.key_report_issues)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The three feedback entries differ only in this code: 0 for send feedback, 1 for
                // report issues, 2 for suggest features.
                ImageUtils.openFeedback(getActivity(), 1);
                return true;
            }
        });
        findPreference(getString(R.string.key_suggest_new_features)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ImageUtils.openFeedback(getActivity(), 2);
                return true;
            }
        });
        findPreference(getString(R.string.key_send_feedback)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ImageUtils.openFeedback(getActivity(), 0);
                return true;
            }
        });

        findPreference(getString(R.string.key_privacy_policy)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                ImageUtils.openUrl(getActivity(),getString(R.string.privacy_policy_link));
                return true;
            }
        });


        // A summary provider replaces any static summary from the XML and is asked each time the
        // entry is shown.
        findPreference(getString(R.string.key_app_version)).setSummaryProvider(new Preference.SummaryProvider<Preference>() {
            @Override
            public CharSequence provideSummary(Preference preference) {
                // The version summary is this literal string and is not read from the installed
                // package.
                return "1.0.3";
            }
        });
        // Captured by the picker dialog's listener and the LiveData observer, which both rewrite
        // its summary long after this method returns.
        Preference voiceChatLanguagePref = findPreference(getString(R.string.key_voice_chat_language));

        // Set once here, and again when LiveDataHolder delivers a null value, so an outside change
        // to the stored language is shown.
        updateLanguageSummary(voiceChatLanguagePref);

        // The dialog is not opened here; this tap only starts the broadcast, and the dialog
        // appears when its result comes back, so each tap sends its own broadcast.
        voiceChatLanguagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Asks the Google app's recognizer for its supported languages. Limiting the
                // broadcast to that package means only its receiver can fill in the result.
                Intent detailsIntent = new Intent("android.speech.action.GET_LANGUAGE_DETAILS");
                detailsIntent.setPackage("com.google.android.googlequicksearchbox");

                // The anonymous receiver is the final receiver of the ordered broadcast, so it
                // runs after the target has set the result extras. It runs even when no receiver
                // handled the intent.
                getActivity().sendOrderedBroadcast(detailsIntent, null, new BroadcastReceiver() {
                    // The call passes no scheduler, so this receiver runs on the main thread where
                    // dialogs may be built; of the initial code, data and extras passed with it,
                    // only the extras are read here.
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        // The broadcast result can arrive after the fragment is detached. Without
                        // this check, getString and getResources below would throw.
                        if (getActivity() == null)
                            return;

                        // Passing true makes the extras bundle be created if missing, so a bundle
                        // with no language list leads to the fallback below.
                        Bundle result = getResultExtras(true);

                        // Stays false unless the broadcast supplied at least one tag, which
                        // decides whether the bundled lists are used.
                        boolean languagesInitialized = false;
                        String[] speechLanguages = null;
                        // Kept apart from the array so the later checks and array sizes use one
                        // count whichever source filled the list.
                        int speechLanguageCount = 0;

                        // An empty or missing list counts as no answer, so an empty dialog is
                        // never shown from recognizer data.
                        if ((result != null) && result.containsKey("android.speech.extra.SUPPORTED_LANGUAGES")) {

                            // Null when the key holds a value that is not a string list, a case
                            // the next check treats like no answer.
                            ArrayList<String> languageTags = result.getStringArrayList("android.speech.extra.SUPPORTED_LANGUAGES");

                            if (languageTags != null) {

                                speechLanguageCount = languageTags.size();
                                if (speechLanguageCount != 0) {

                                    languagesInitialized = true;
                                    speechLanguages = new String[speechLanguageCount];
                                    // toArray into an array of exactly the list's size fills that
                                    // array in list order instead of allocating another one.
                                    languageTags.toArray(speechLanguages);
                                }
                            }
                        }

                        // Fall back to the bundled language lists when the recognizer reports none.
                        if (!languagesInitialized) {

                            // Android 10 (Q) and later use the 120 bundled tags plus 6 more, for
                            // example 120 + 6 = 126 languages. Older versions use only the 120
                            // list.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                                // Read from resources each time the fallback runs; the receiver
                                // keeps no copy between taps.
                                String[] bundledTags = getResources().getStringArray(R.array.speech_recognition_language_tags_120);
                                String[] additionalTags = getResources().getStringArray(R.array.speech_recognition_language_tags_additional_6);

                                int bundledCount = bundledTags.length;
                                int additionalCount = additionalTags.length;

                                speechLanguageCount = bundledCount + additionalCount;
                                speechLanguages = new String[speechLanguageCount];

                                // Bundled tags fill the front of the array and the extra tags
                                // start right after them, for example slots 0 to 119 and then 120
                                // to 125.
                                System.arraycopy(bundledTags, 0, speechLanguages, 0, bundledCount);
                                System.arraycopy(additionalTags, 0, speechLanguages, bundledCount, additionalCount);
                            } else {
                                speechLanguages = getResources().getStringArray(R.array.speech_recognition_language_tags_120);
                                speechLanguageCount = speechLanguages.length;
                            }
                        }

                        // Sorted by tag string, so the dialog order follows the tags, not the
                        // shown names. speechLanguages is never null here, because every path
                        // above assigns it.
                        Arrays.sort(speechLanguages);

                        // Zero only when the bundled arrays are empty too; then no dialog opens
                        // and the tap has no visible result.
                        if (speechLanguageCount != 0) {

                            int i;
                            String selectedValue;
                            // One extra slot: index 0 is the auto choice and the languages fill
                            // 1..n. With 126 languages both arrays have 127 entries.
                            String[] values = new String[speechLanguageCount + 1];
                            String[] entries = new String[speechLanguageCount + 1];

                            // The stored tag is compared with each listed tag as an exact,
                            // case-sensitive string, so a stored en_US or en-us would match
                            // nothing and leave auto checked.
                            selectedValue = AppUtils.getSpeechLanguage(getActivity());
                            // Index 0 holds the auto value, which the stored setting defaults to,
                            // so a user who never chose sees auto checked.
                            values[0] = getString(R.string.speech_recognition_language_auto_value);
                            entries[0] = getString(R.string.speech_recognition_language_auto_prefix) +
                            " - " + Locale.getDefault().getDisplayName();

                            // Stays at 0, the auto entry, when the stored value matches no listed
                            // tag. If a tag appears twice, the last match wins.
                            int selectedIndex = 0;
                            // The sorted tags move up by one slot, for example speechLanguages[0]
                            // becomes values[1].
                            System.arraycopy(speechLanguages, 0, values, 1,
                                    speechLanguageCount);

                            // Starts at 1 because slot 0 already holds the auto entry; values and
                            // entries keep equal indexes throughout.
                            for (i = 1; i < entries.length; i++) {

                                String tag = values[i];

                                Locale locale = Locale.forLanguageTag(tag);
                                // Display names are in the device's current language, so the same
                                // tag reads differently after a system language change.
                                entries[i] = locale.getDisplayName();

                                if (selectedValue.equals(tag))
                                    selectedIndex = i;
                            }

                            // getActivity was checked non-null at the top of onReceive, and the
                            // code since then runs without yielding the main thread.
                            new MaterialAlertDialogBuilder(getActivity())
                                    .setTitle(getString(R.string.title_voice_chat_language))
                                    .setSingleChoiceItems(entries, selectedIndex, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // values and entries share indexes, so index 0 stores
                                            // the auto value and its label becomes the summary.
                                            AppUtils.setSpeechLanguage(getActivity(), values[which]);
                                            // Sets the same text updateLanguageSummary would
                                            // produce, without reading the setting back.
                                            voiceChatLanguagePref.setSummary(entries[which]);
                                            // Picking an item in a single-choice list does not
                                            // close the dialog by itself, so it is dismissed here
                                            // after saving.
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.title_cancel), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // Cancel closes the dialog without writing the setting
                                            // or changing the summary.
                                            dialog.dismiss();
                                        }
                                    })
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    }
                }, null, 1234, null, null);

                // Returns at once; the result receiver runs later, possibly after the user has
                // left this screen.
                return true;
            }
        });

        findPreference(getString(R.string.key_voice_response_language)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // An engine is created only when none exists. The picker opens only from onInit,
                // so it appears once per engine. Dismissing it shuts the engine down and clears
                // this field, which lets the next click start over.
                if (textToSpeech == null)
                    textToSpeech = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {

                        @Override
                        public void onInit(int status) {

                            // Only a successful init lists languages. Any other status shows an
                            // error toast.
                            if (status == TextToSpeech.SUCCESS) {

                                // Same flag pattern as the speech picker: it stays false when no
                                // language source is found, which routes to releaseTextToSpeech.
                                boolean languagesInitialized = false;
                                Set<Locale> languageSet = null;
                                String[] voiceLanguages = null;
                                int voiceLanguageCount = 0;

                                // getAvailableLanguages is only asked after a successful init,
                                // which is why it sits inside the SUCCESS branch.
                                try {

                                    // A NullPointerException from the engine is treated the same
                                    // as a null set.
                                    languageSet = textToSpeech.getAvailableLanguages();
                                } catch (NullPointerException e) {
                                }

                                if (languageSet == null) {

                                    // When the engine gives no set, only Pico gets the fixed list
                                    // below. With any other engine no dialog and no message
                                    // appear.
                                    if ((textToSpeech.getDefaultEngine() != null) && textToSpeech.getDefaultEngine().equals("com.svox.pico")) { // It's Pico TTS Engine.

                                        voiceLanguages = new String[]{"en-GB", "en-US", "fr-FR", "de-DE", "it-IT", "es-ES"};
                                        // Must equal the length of the array above, since it sizes
                                        // values and entries.
                                        voiceLanguageCount = 6;
                                        languagesInitialized = true;
                                    }
                                } else {
                                    // Index into voiceLanguages, advanced once per locale while
                                    // iterating the set, whose order is unspecified, hence the
                                    // sort below.
                                    int i = 0;
                                    // The set's size fixes the array length, and the loop fills
                                    // every slot exactly once.
                                    voiceLanguageCount = languageSet.size();
                                    voiceLanguages = new String[voiceLanguageCount];

                                    // toLanguageTag gives the hyphen form, for example the locale
                                    // en_US becomes en-US, which is the form stored and matched
                                    // later.
                                    for (Locale locale : languageSet)
                                        voiceLanguages[i++] = locale.toLanguageTag();

                                    languagesInitialized = true;
                                }

                                // Reached with a list from either the engine or the six fixed
                                // tags.
                                if (languagesInitialized) {

                                    // Sorted by tag string, as in the speech-input picker.
                                    Arrays.sort(voiceLanguages);

                                    int i;
                                    String selectedValue;
                                    // One slot more than the language count, as in the speech
                                    // picker: with the six fixed tags both arrays hold 7 entries.
                                    String[] values = new String[voiceLanguageCount + 1];
                                    String[] entries = new String[voiceLanguageCount + 1];

                                    // Falls back to the auto value when unset, which leaves index
                                    // 0 selected below.
                                    selectedValue = AppUtils.getVoiceResponseLanguage(getActivity());
                                    values[0] = getString(R.string.voice_response_language_auto_value);
                                    // Unlike the speech-input picker, the auto label here has no
                                    // locale name added.
                                    entries[0] = getString(R.string.voice_response_language_auto_prefix);

                                    // Stays at the auto entry when the stored value matches no
                                    // tag, as in the speech picker.
                                    int selectedIndex = 0;
                                    System.arraycopy(voiceLanguages, 0, values, 1, voiceLanguageCount);

                                    // Fills names from slot 1 onward; slot 0 keeps the auto label
                                    // set above.
                                    for (i = 1; i < entries.length; i++) {

                                        String tag = values[i];
                                        Locale locale = Locale.forLanguageTag(tag);
                                        entries[i] = locale.getDisplayName();

                                        if (selectedValue.equals(tag))
                                            selectedIndex = i;
                                    }

                                    // Built from inside onInit, so the dialog opens only after the
                                    // engine has finished starting.
                                    new MaterialAlertDialogBuilder(getActivity())
                                            .setTitle(getString(R.string.title_voice_response_language))
                                            .setSingleChoiceItems(entries, selectedIndex, new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    // Only the setting is written, because this
                                                    // preference's summary is not updated.
                                                    AppUtils.setVoiceResponseLanguage(getActivity(), values[which]);
                                                    // Dismissing here also fires the dismiss listener,
                                                    // which releases the engine.
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setNegativeButton(getString(R.string.title_cancel), new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    // Cancel saves nothing; the dismiss listener still
                                                    // shuts the engine down.
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {

                                                       // The dismiss listener runs on both choice and
                                                       // cancel, so the engine is always released when the
                                                       // dialog closes. The null check stops a second
                                                       // shutdown.
                                                       if(textToSpeech != null){
                                                           // stop halts any current speech before shutdown
                                                           // frees the engine.
                                                           textToSpeech.stop();
                                                           textToSpeech.shutdown();

                                                           textToSpeech = null;
                                                       }
                                                }
                                            })
                                            .create()
                                            .show();
                                } else {
                                    // The engine produced no list and opened no dialog, so no
                                    // dismiss listener will ever free it.
                                    releaseTextToSpeech();
                                }
                            } else {

                                Toast.makeText(getActivity(), getString(R.string.message_error),
                                        Toast.LENGTH_LONG).show();
                                // A failed engine is freed the same way, so the next tap builds a
                                // fresh one.
                                releaseTextToSpeech();
                            }
                        }
                    });
                // Returns while the engine may still be starting; the picker, if any, appears
                // later from onInit.
                return true;
            }
        });

        // Bound to this fragment's lifecycle, so the observer goes when the fragment is destroyed.
        // The null-activity check below stays.
        LiveDataHolder.getLanguageSelection().observe(this, new Observer<Integer>() {
            // Runs on the main thread; LiveData also redelivers the latest value when the fragment
            // becomes active again if it changed meanwhile.
            @Override
            public void onChanged(Integer languageSelection) {

                if (getActivity() == null)
                    return;

                // Only a null value refreshes the summary. Any other value is ignored.
                if (languageSelection == null) {
                    // Rebuilds the summary from the stored value rather than from the delivered
                    // one.
                    updateLanguageSummary(voiceChatLanguagePref);
                }

            }
        });
    }

    /**
     * Frees an engine that opened no picker, so the next tap starts a new one. Posted, because an
     * engine that fails at once calls onInit before its constructor has returned.
     */
    private void releaseTextToSpeech() {
        // The posted task reads the field when it runs, so it frees whatever engine is stored at
        // that moment.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Null when the dismiss listener already ran or no engine exists, in which case
                // nothing is freed.
                if (textToSpeech != null) {
                    // Only shutdown is called, since this engine never reached a picker; stop is
                    // used only in the dismiss path.
                    textToSpeech.shutdown();
                    textToSpeech = null;
                }
            }
        });
    }

    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {

        // Keeps the list the superclass creates and only adjusts its scrolling behaviour.
        RecyclerView recyclerView = super.onCreateRecyclerView(inflater, parent, savedState);

        // Lets the list scroll inside a parent that supports nested scrolling, and turns off the
        // over-scroll glow.
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        return recyclerView;
    }
}
