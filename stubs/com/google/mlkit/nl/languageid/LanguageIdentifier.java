// Stand-in for ML Kit's LanguageIdentifier (com.google.mlkit:language-id), which is not served here.
// identifyLanguage hands the text on to com.optimaize.languagedetector:language-detector (its built-in
// language profiles, short-text mode) and answers the most likely language's code ("en", "de", ...),
// or "und" when its probability is below the confidence threshold or nothing is found. The profiles
// are loaded once per process, on a background thread started by the first client.
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;

import java.io.IOException;
import java.util.List;

public class LanguageIdentifier {

    public static final String UNDETERMINED_LANGUAGE_TAG = "und";

    private static volatile LanguageDetector detector;

    private final float confidenceThreshold;

    LanguageIdentifier(float confidenceThreshold) {
        this.confidenceThreshold = confidenceThreshold;
        if (detector != null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    getDetector();
                } catch (IOException e) {
                    // reported again by identifyLanguage
                }
            }
        }).start();
    }

    private static synchronized LanguageDetector getDetector() throws IOException {
        if (detector == null) {
            detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                    .withProfiles(new LanguageProfileReader().readAllBuiltIn())
                    .build();
        }
        return detector;
    }

    public Task<String> identifyLanguage(String text) {
        try {
            List<DetectedLanguage> languages = getDetector().getProbabilities(
                    CommonTextObjectFactories.forDetectingShortCleanText().forText(text));
            if (languages.isEmpty() || languages.get(0).getProbability() < confidenceThreshold) {
                return Tasks.forResult(UNDETERMINED_LANGUAGE_TAG);
            }
            return Tasks.forResult(languages.get(0).getLocale().getLanguage());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public void close() {
    }
}
