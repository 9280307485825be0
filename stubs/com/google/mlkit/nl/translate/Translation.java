// Stand-in for ML Kit's Translation (not served): hands out translators.
package com.google.mlkit.nl.translate;

public class Translation {
    public static Translator getClient(TranslatorOptions options) {
        return new Translator(options.source, options.target);
    }
}
