// Stand-in for ML Kit's RemoteModelManager and Google's model server (not served): download records
// the model as on the device, nothing is fetched; delete removes it.
package com.google.mlkit.common.model;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.nl.translate.TranslateRemoteModel;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteModelManager {
    private static final RemoteModelManager INSTANCE = new RemoteModelManager();

    private final Set<TranslateRemoteModel> onDevice = ConcurrentHashMap.newKeySet();

    public static RemoteModelManager getInstance() {
        return INSTANCE;
    }

    public <T> Task<Set<T>> getDownloadedModels(Class<T> type) {
        Set<T> models = new HashSet<>();
        for (TranslateRemoteModel m : onDevice) {
            if (type.isInstance(m)) models.add(type.cast(m));
        }
        return Tasks.forResult(models);
    }

    public Task<Void> download(TranslateRemoteModel model, DownloadConditions conditions) {
        onDevice.add(model);
        // Returns an already completed task, unlike ML Kit, where the download completes only once
        // the model has been fetched.
        return Tasks.forResult(null);
    }

    public Task<Void> deleteDownloadedModel(TranslateRemoteModel model) {
        onDevice.remove(model);
        return Tasks.forResult(null);
    }
}
