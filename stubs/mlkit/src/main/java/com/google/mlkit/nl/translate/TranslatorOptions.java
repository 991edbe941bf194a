/*
 * Carries a translator's source and target language codes, as the builder was given them, to
 * Translation.getClient.
 */
package com.google.mlkit.nl.translate;

/**
 * Stand-in for ML Kit's TranslatorOptions (com.google.mlkit:translate, served by no registry here):
 * the source and target language of a translator.
 */
public final class TranslatorOptions {

    private final String sourceLanguage;
    private final String targetLanguage;

    private TranslatorOptions(String sourceLanguage, String targetLanguage) {
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
    }

    public String getSourceLanguage() {
        return sourceLanguage;
    }

    public String getTargetLanguage() {
        return targetLanguage;
    }

    public static final class Builder {
        private String sourceLanguage;
        private String targetLanguage;

        public Builder setSourceLanguage(String language) {
            sourceLanguage = language;
            return this;
        }

        public Builder setTargetLanguage(String language) {
            targetLanguage = language;
            return this;
        }

        public TranslatorOptions build() {
            return new TranslatorOptions(sourceLanguage, targetLanguage);
        }
    }
}
