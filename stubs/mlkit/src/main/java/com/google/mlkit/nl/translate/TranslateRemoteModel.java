/*
 * Unlike ML Kit's TranslateRemoteModel, which extends RemoteModel, this class has no base class.
 */
package com.google.mlkit.nl.translate;

/**
 * Stand-in for ML Kit's TranslateRemoteModel (com.google.mlkit:translate, served by no registry
 * here): the translation model of one language.
 */
public final class TranslateRemoteModel {

    private final String language;

    private TranslateRemoteModel(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslateRemoteModel && ((TranslateRemoteModel) o).language.equals(language);
    }

    @Override
    public int hashCode() {
        return language.hashCode();
    }

    public static final class Builder {
        private final String language;

        public Builder(String language) {
            this.language = language;
        }

        public TranslateRemoteModel build() {
            return new TranslateRemoteModel(language);
        }
    }
}
