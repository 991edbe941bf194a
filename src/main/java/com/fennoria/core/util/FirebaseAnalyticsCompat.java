/*
 * Every method body is empty, so each analytics call made through this class does nothing unless a
 * subclass overrides it.
 */
package com.fennoria.core.util;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

/**
 * Firebase Analytics 用のダミーメソッドを持つ Compat クラス
 */
public class FirebaseAnalyticsCompat {

    public void tutorialBegin() {
    }

    public void tutorialComplete() {
    }

    public void login(@NotNull String method) {
    }

    public void selectContent(@NotNull String path) {
    }

    public void selectContent(@NotNull String path, @NotNull Context context) {
    }
}
