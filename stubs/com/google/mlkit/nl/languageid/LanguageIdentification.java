// Stand-in for ML Kit language identification (com.google.mlkit:language-id), which is not served
// here. Clients hand the text on to com.optimaize.languagedetector:language-detector.
package com.google.mlkit.nl.languageid;

public final class LanguageIdentification {

    private LanguageIdentification() {
    }

    public static LanguageIdentifier getClient(LanguageIdentificationOptions options) {
        return new LanguageIdentifier(options.getConfidenceThreshold());
    }
}
