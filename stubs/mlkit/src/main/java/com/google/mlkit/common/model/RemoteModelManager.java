package com.google.mlkit.common.model;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.nl.translate.TranslateRemoteModel;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for ML Kit's RemoteModelManager (com.google.mlkit:translate's common part, served by no
 * registry here): the translation models recorded as downloaded in this process (no model file
 * exists here; Translation's translators record theirs through download).
 */
public final class RemoteModelManager {

    private static final RemoteModelManager INSTANCE = new RemoteModelManager();

    private final Set<TranslateRemoteModel> downloaded = new LinkedHashSet<>();

    private RemoteModelManager() {
    }

    public static RemoteModelManager getInstance() {
        return INSTANCE;
    }

    /** Records the model as downloaded (the real one fetches it, under download conditions). */
    public synchronized Task<Void> download(TranslateRemoteModel model) {
        downloaded.add(model);
        return Tasks.forResult(null);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends TranslateRemoteModel> Task<Set<T>> getDownloadedModels(Class<T> type) {
        return Tasks.forResult((Set<T>) new HashSet<>(downloaded));
    }
}
