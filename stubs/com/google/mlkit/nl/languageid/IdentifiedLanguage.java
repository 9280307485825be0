// Stand-in for ML Kit's IdentifiedLanguage (not served): one candidate language and its confidence.
package com.google.mlkit.nl.languageid;

public class IdentifiedLanguage {
    private final String tag;
    private final float confidence;

    IdentifiedLanguage(String tag, float confidence) {
        this.tag = tag;
        this.confidence = confidence;
    }

    public String getLanguageTag() {
        return tag;
    }

    public float getConfidence() {
        return confidence;
    }
}
