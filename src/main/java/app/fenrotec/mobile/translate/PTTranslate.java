package app.fenrotec.mobile.translate;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.languageid.IdentifiedLanguage;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentificationOptions;
import com.google.mlkit.nl.languageid.LanguageIdentifier;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.TranslateRemoteModel;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * On-device language identification and translation with ML Kit.
 *
 * Every result is delivered through the Callback, keyed on the id the caller passed in.
 */
public final class PTTranslate {

    public interface Callback {
        /**
         * {@code ok}  the result value (empty for download/delete).
         * {@code !ok} the error message, {@code "canceled"} when the task was canceled.
         */
        void onResult(int id, boolean ok, String value);
    }

    private static Callback cb;

    private static void reply(int id, boolean ok, String value) {
        // A local copy, so a concurrent init cannot swap cb between the null check and the call.
        Callback cb = PTTranslate.cb;
        if (cb != null){
            cb.onResult(id, ok, value);
        }
    }

    private static String err(Exception e) {
        // getMessage may be null, and String.valueOf then yields "null".
        return e == null ? "error" : String.valueOf(e.getMessage());
    }

    private static TranslateRemoteModel model(String tag) {
        return new TranslateRemoteModel.Builder(tag).build();
    }

    private static final class Slot {
        // key identifies the language pair the translator was built for.
        final Translator translator;
        final String key;
        /**
         * busy counts translations started but not yet completed. The translator is closed once
         * retired is true and busy is 0.
         */
        int busy;
        boolean retired;

        Slot(Translator translator, String key) {
            this.translator = translator;
            this.key = key;
        }
    }

    private static LanguageIdentifier lid;
    private static Slot open;

    public static boolean init(Callback callback) {
        cb = callback;
        try {
            // lid is created only once. Later init calls only replace the callback.
            if (lid == null) {
                // A very low threshold so short or mixed text still yields candidates
                // instead of "und".
                lid = LanguageIdentification.getClient(
                    new LanguageIdentificationOptions.Builder()
                        .setConfidenceThreshold(0.01f)
                        .build()
                );
            }
            return true;
        } catch (Throwable t) {
            // ML Kit classes unavailable; identification is not usable.
            return false;
        }
    }

    /**
     * result is "tag\tconfidence" per candidate, one per line.
     * {@code "und\t0"} when no candidate was returned.
     */
    public static void identify(int id, String plaintext) {
        // Requires a successful init first, because lid is null before that.
        answer(id,
            lid.identifyPossibleLanguages(plaintext),
            candidates -> {
                StringBuilder out = new StringBuilder();
                for (IdentifiedLanguage c : candidates) {
                    if (out.length() > 0){
                        out.append('\n');
                    }
                    out.append(c.getLanguageTag())
                        .append('\t')
                        .append(c.getConfidence());
                }
                // Each line is the tag and the float confidence, for example "en\t0.93". An empty
                // candidate list gives "und\t0".
                return out.length() == 0 ? "und\t0" : out.toString();
            }
        );
    }

    /**
     * Returns the translator for the given pair, counting one more user of it.
     * <p>
     * Only one pair is kept open; switching to another pair retires the previous one.
     */
    private static synchronized Slot acquire(String f, String t) {
        // For example "en>de". f and t are already ML Kit codes from fromLanguageTag.
        String key = f + '>' + t;
        if (open == null || !open.key.equals(key)) {
            // The previous translator closes now only if idle. Otherwise its last settle closes
            // it.
            retire();
            open = new Slot(
                Translation.getClient(
                    new TranslatorOptions.Builder()
                        .setSourceLanguage(f)
                        .setTargetLanguage(t)
                        .build()
                ),
                key
            );
        }
        // Counted under the lock, so a retire on another thread cannot close this translator
        // between acquire and translate.
        open.busy++;
        return open;
    }

    /**
     * Detaches the open slot. It is closed now if idle, otherwise by the last settle().
     */
    private static synchronized void retire() {
        Slot s = open;
        if (s == null){
            return;
        }
        s.retired = true;
        // With busy above 0, the last settle closes it instead.
        if (s.busy == 0){
            s.translator.close();
        }
        open = null;
    }

    /** Releases one user; closes a retired slot once no one uses it. */
    private static synchronized void settle(Slot s) {
        // Every acquire needs exactly one settle. A missing one leaves a retired translator open,
        // and an extra one can close it while in use.
        s.busy--;
        if (s.retired && s.busy == 0){
            s.translator.close();
        }
    }

    /**
     * Retires the open translator; translations in flight finish first.
     */
    public static synchronized void close() {
        retire();
    }

    /**
     * Translates plaintext between two language tags.
     * <p>
     * Pairs ML Kit does not support reply with "unsupported from>to".
     */
    public static void translate(int id, String fromTag, String toTag, String plaintext) {
        String f = TranslateLanguage.fromLanguageTag(fromTag);
        String t = TranslateLanguage.fromLanguageTag(toTag);
        // fromLanguageTag gives null for unsupported tags. The reply happens before acquire, so no
        // slot is touched.
        if (f == null || t == null) {
            reply(id, false, "unsupported " + fromTag + ">" + toTag);
            return;
        }

        Slot s = acquire(f, t);
        Task<String> task;
        try {
            task = s.translator.translate(plaintext);
        } catch (RuntimeException e) {
            // No task to release the slot later, so release it here.
            settle(s);
            // The exception goes to the caller, and no reply is sent for this id.
            throw e;
        }
        // Releases the slot however the task ends, including failure and cancel.
        task.addOnCompleteListener(done -> settle(s));
        answer(id, task, v->v); // already a String
    }

    /**
     * Comma-separated language codes of the downloaded translation models.
     */
    public static void downloaded(int id) {
        answer(
            id,
            RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel.class),
            models -> {
                List<String> tags = new ArrayList<>();
                for (TranslateRemoteModel m : models){
                    tags.add(m.getLanguage());
                }
                // An empty string when no model is downloaded.
                return String.join(",", tags);
            }
        );
    }

    /** Success replies with an empty value; without cellular the download requires Wi-Fi. */
    public static void download(int id, String tag, boolean cellular) {
        String lang = TranslateLanguage.fromLanguageTag(tag);
        if (lang == null) {
            reply(id, false, "unsupported " + tag);
            return;
        }
        DownloadConditions.Builder cond = new DownloadConditions.Builder();
        if (!cellular){
            // When cellular is true, no network condition is set.
            cond.requireWifi();
        }
        answer(id,
            RemoteModelManager.getInstance().download(model(lang), cond.build()),
            v -> "");
    }

    public static void delete(int id, String tag) {
        String lang = TranslateLanguage.fromLanguageTag(tag);
        if (lang == null) {
            reply(id, false, "unsupported " + tag);
            return;
        }
        answer(id,
            RemoteModelManager.getInstance().deleteDownloadedModel(model(lang)),
            v -> "");
    }

    /** Replies with the task's outcome once it completes. */
    private static <T> void answer(int id, Task<T> task, Function<T, String> ok) {
        task.addOnCompleteListener(t -> {
            // Cancellation is checked first, so it reports "canceled" rather than an error
            // message.
            if (t.isCanceled())      reply(id, false, "canceled");
            else if (t.isSuccessful()) reply(id, true, ok.apply(t.getResult()));
            else                       reply(id, false, err(t.getException()));
        });
    }
}
