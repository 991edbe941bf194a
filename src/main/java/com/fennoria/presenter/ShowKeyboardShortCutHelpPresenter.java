/*
 * Shows a plain dialog listing the app's keyboard shortcuts, with an OK button. The text is fixed
 * English, not taken from string resources.
 */
package com.fennoria.presenter;

import android.app.Activity;

import jp.quasatro.ui.DialogHelper;

public class ShowKeyboardShortCutHelpPresenter {
    private final Activity tp;

    public ShowKeyboardShortCutHelpPresenter(Activity tp) {
        this.tp = tp;
    }
    public void show() {
        DialogHelper.Builder dialogBuilder = new DialogHelper.Builder(tp);
        dialogBuilder.setTitle("Keyboard Shortcuts");
        dialogBuilder.setMessage(
                "F: Like/Unlike\nP: Preview Image\nQ: Quote\nR: Reply\nAlt+R: Retweet\nT: New tweet\n?: Show this message\nBS or DEL: Move Focus\n----\n" +
                "(Compose Window)\nCtrl+Enter: Compose\n"
        );
        dialogBuilder.setPositiveButton("OK", null);
        // The builder shows the dialog directly, without keeping a reference to it.
        dialogBuilder.show();
    }
}
