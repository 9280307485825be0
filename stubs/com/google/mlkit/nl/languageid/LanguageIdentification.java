// Stand-in for ML Kit's LanguageIdentification (not served): hands out identifiers.
package com.google.mlkit.nl.languageid;

public class LanguageIdentification {
    public static LanguageIdentifier getClient(LanguageIdentificationOptions options) {
        return new LanguageIdentifier(options.threshold);
    }
}
