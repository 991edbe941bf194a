package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.RemoteModelManager;

import java.util.Set;

/**
 * Stand-in for ML Kit's Translation (com.google.mlkit:translate, served by no registry here, and
 * whose on-device language models no machine here has). A translator's model "download" records
 * its two languages as downloaded in RemoteModelManager; with both recorded, translate hands the
 * text back unchanged, since there is no model to translate with.
 */
public final class Translation {

    private Translation() {
    }

    public static Translator getClient(TranslatorOptions options) {
        return new Translator() {
            @Override
            public Task<Void> downloadModelIfNeeded() {
                RemoteModelManager manager = RemoteModelManager.getInstance();
                manager.download(new TranslateRemoteModel.Builder(options.getSourceLanguage()).build());
                manager.download(new TranslateRemoteModel.Builder(options.getTargetLanguage()).build());
                return Tasks.forResult(null);
            }

            @Override
            public Task<String> translate(String input) {
                Set<TranslateRemoteModel> models = RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel.class).getResult();
                if (!models.contains(new TranslateRemoteModel.Builder(options.getSourceLanguage()).build())
                        || !models.contains(new TranslateRemoteModel.Builder(options.getTargetLanguage()).build())) {
                    return Tasks.forException(new IllegalStateException("the translation model is not downloaded: "
                            + options.getSourceLanguage() + " -> " + options.getTargetLanguage()));
                }
                return Tasks.forResult(input);
            }

            @Override
            public void close() {
                // no model is held open
            }
        };
    }
}
