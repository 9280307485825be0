// Stand-in for ML Kit's TranslateLanguage (not served): the language codes its translation supports.
package com.google.mlkit.nl.translate;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class TranslateLanguage {
    private static final List<String> CODES = Arrays.asList(
        "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et",
        "fa", "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja",
        "ka", "kn", "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru",
        "sk", "sl", "sq", "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh");

    /** The code for a BCP-47 tag's language, null when translation does not support it. */
    public static String fromLanguageTag(String tag) {
        String code = Locale.forLanguageTag(tag).getLanguage();
        return CODES.contains(code) ? code : null;
    }
}
