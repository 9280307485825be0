// Stand-in for ML Kit's LanguageIdentifier (not served): hands the text on to the optimaize
// language detector and keeps the candidates at or above the confidence threshold.
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;

import java.util.ArrayList;
import java.util.List;

public class LanguageIdentifier {
    private static LanguageDetector detector;

    private final float threshold;

    LanguageIdentifier(float threshold) {
        this.threshold = threshold;
    }

    private static synchronized LanguageDetector detector() throws Exception {
        if (detector == null) {
            detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                .withProfiles(new LanguageProfileReader().readAllBuiltIn())
                .build();
        }
        return detector;
    }

    public Task<List<IdentifiedLanguage>> identifyPossibleLanguages(String text) {
        try {
            List<IdentifiedLanguage> out = new ArrayList<>();
            for (DetectedLanguage d : detector().getProbabilities(
                    CommonTextObjectFactories.forDetectingShortCleanText().forText(text))) {
                // When no candidate reaches the threshold, the list comes back empty here, unlike
                // ML Kit, which then returns a single "und" entry.
                if (d.getProbability() >= threshold) {
                    out.add(new IdentifiedLanguage(d.getLocale().toString(), (float) d.getProbability()));
                }
            }
            return Tasks.forResult(out);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
