/*
 * Creates a QuickAction anchored on the given view, with its items styled by MyAppTheme_Light
 * through a theme wrapper around the view's context. There is one stateless shared instance.
 */
package com.fennoria.core.util;

import android.view.ContextThemeWrapper;
import android.view.View;

import com.fennoria.core.R;

import kotlin.jvm.internal.Intrinsics;

import quickaction.QuickAction;

public final class QuickActionUtil {

    public static final QuickActionUtil INSTANCE = new QuickActionUtil();

    private QuickActionUtil() {
    }

    public final QuickAction create(View v) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        ContextThemeWrapper qaItemWrapper = new ContextThemeWrapper(v.getContext(), R.style.MyAppTheme_Light);
        return new QuickAction(v, qaItemWrapper);
    }
}
