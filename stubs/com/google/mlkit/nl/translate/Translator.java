// Stand-in for ML Kit's on-device Translator (not served, and no served package translates
// offline): fails while a language's model is not on the device, otherwise marks the text with the
// target language, for example "[de] Good morning".
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.RemoteModelManager;

import java.util.Set;

public class Translator {
    private final String source, target;
    private volatile boolean closed;

    Translator(String source, String target) {
        this.source = source;
        this.target = target;
    }

    public Task<String> translate(String text) {
        if (closed) return Tasks.forException(new IllegalStateException("translator is closed"));
        Set<TranslateRemoteModel> onDevice = RemoteModelManager.getInstance()
            .getDownloadedModels(TranslateRemoteModel.class).getResult();
        for (String lang : new String[] {source, target}) {
            if (!onDevice.contains(new TranslateRemoteModel(lang))) {
                return Tasks.forException(new Exception("model not downloaded: " + lang));
            }
        }
        return Tasks.forResult("[" + target + "] " + text);
    }

    public void close() {
        closed = true;
    }
}
