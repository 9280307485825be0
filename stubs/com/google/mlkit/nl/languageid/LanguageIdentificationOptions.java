// Stand-in for ML Kit's LanguageIdentificationOptions (not served).
package com.google.mlkit.nl.languageid;

public class LanguageIdentificationOptions {
    final float threshold;

    LanguageIdentificationOptions(float threshold) {
        this.threshold = threshold;
    }

    public static class Builder {
        private float threshold = 0.5f;

        public Builder setConfidenceThreshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        public LanguageIdentificationOptions build() {
            return new LanguageIdentificationOptions(threshold);
        }
    }
}
