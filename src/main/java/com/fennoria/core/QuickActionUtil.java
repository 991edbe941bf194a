/*
 * Builds a quick action item from a title, an optional icon and a click listener, appends it to
 * the host's item list and returns it so the caller can adjust it further.
 */
package com.fennoria.core;

import android.graphics.drawable.Drawable;
import android.view.View;

import quickaction.QuickAction;
import quickaction.QuickActionItem;

import jp.quasatro.util.MyLog;

public class QuickActionUtil {
    public static QuickActionItem addQuickActionItem(QuickAction quickActionHost, String title, Drawable drawable, View.OnClickListener onClickListener) {
        QuickActionItem quickActionItem = new QuickActionItem();
        quickActionItem.title = title;
        if (drawable != null) {
            try {
                quickActionItem.icon = drawable;
            } catch (OutOfMemoryError e) {
                MyLog.e(e);
            }
        }
        quickActionItem.listener = onClickListener;
        // Each call appends to the end of the host's list, so call order sets item order.
        quickActionHost.quickActionItems.add(quickActionItem);
        return quickActionItem;
    }
}
