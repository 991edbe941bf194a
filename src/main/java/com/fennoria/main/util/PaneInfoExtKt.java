/*
 * Builds a pane's title from its default page title, appending the unread count in parentheses
 * when it is at least 1; for example a default title Home with 3 unread gives Home (3).
 */
package com.fennoria.main.util;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.fennoria.core.ui.fragments.MyFragment;
import com.fennoria.domain.PaneInfo;

import kotlin.jvm.internal.Intrinsics;

public final class PaneInfoExtKt {
    public static final String actualTitle(PaneInfo paneInfo, Context context, Fragment fragment, Integer initialCount) {
        Intrinsics.checkNotNullParameter(paneInfo, "paneInfo");
        Intrinsics.checkNotNullParameter(context, "context");
        MyFragment myFragment = fragment instanceof MyFragment ? (MyFragment) fragment : null;
        // The fragment's count wins when it is a MyFragment that returns non-null; otherwise
        // initialCount is used, and null or 0 leaves the title bare.
        Integer unreadCount = myFragment != null ? myFragment.getUnreadCount() : null;
        if (unreadCount == null) {
            unreadCount = initialCount;
        }
        String result = paneInfo.getDefaultPageTitle(context);
        if (unreadCount != null && unreadCount.intValue() >= 1) {
            result = result + " (" + unreadCount + ')';
        }
        return result;
    }
}
