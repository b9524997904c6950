// Stand-in for ML Kit language identification's options (com.google.mlkit:language-id): the
// confidence below which the identifier answers "und". ML Kit's default is 0.5.
package com.google.mlkit.nl.languageid;

public class LanguageIdentificationOptions {

    private final float confidenceThreshold;

    private LanguageIdentificationOptions(float confidenceThreshold) {
        this.confidenceThreshold = confidenceThreshold;
    }

    float getConfidenceThreshold() {
        return confidenceThreshold;
    }

    public static class Builder {

        private float confidenceThreshold = 0.5f;

        public Builder setConfidenceThreshold(float confidenceThreshold) {
            this.confidenceThreshold = confidenceThreshold;
            return this;
        }

        public LanguageIdentificationOptions build() {
            return new LanguageIdentificationOptions(confidenceThreshold);
        }
    }
}
