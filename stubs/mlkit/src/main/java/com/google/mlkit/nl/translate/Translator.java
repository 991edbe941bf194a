package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;

import java.io.Closeable;

/**
 * Stand-in for ML Kit's Translator (com.google.mlkit:translate, served by no registry here), made
 * by Translation.getClient.
 */
public interface Translator extends Closeable {

    /** Downloads the models of the source and target language unless they are on the device. */
    Task<Void> downloadModelIfNeeded();

    /** Fails unless both languages' models are downloaded. */
    Task<String> translate(String input);

    @Override
    void close();
}
