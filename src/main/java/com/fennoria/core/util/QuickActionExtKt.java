/*
 * Builds QuickActionItems and adds them to a QuickAction, which is taken as the first argument,
 * Kotlin-extension style. The overloads chain: the long-click version calls the icon-and-color
 * version, which turns the icon into a drawable and calls the drawable version. That last version
 * sets the title, icon and click listener and adds the item. Click and long-click handlers dismiss
 * the popup before running the caller's action, and each overload returns the added item.
 */
package com.fennoria.core.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import c.b.a.a.a.IIcon;

import com.fennoria.domain.IconSize;
import com.fennoria.domain.TPColor;
import com.fennoria.icon_api.IconUtil;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import jp.quasatro.util.MyLog;

import o.a.a.a.QuickAction;
import o.a.a.a.QuickActionItem;

public final class QuickActionExtKt {

    public static final QuickActionItem addItem(QuickAction quickAction, Context context,
                                                String title, IIcon icon, TPColor iconColor,
                                                final Function0<Unit> clickAction)
    {
        // The Kotlin runtime checks throw as soon as any required argument is null, and the
        // message names that argument.
        Intrinsics.checkParameterIsNotNull(quickAction, "$this$addItem");
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(title, "title");
        Intrinsics.checkParameterIsNotNull(icon, "icon");
        Intrinsics.checkParameterIsNotNull(iconColor, "iconColor");
        Intrinsics.checkParameterIsNotNull(clickAction, "clickAction");
        // Renders the icon font glyph at the default size in the given color, so callers pass an
        // icon and color instead of a Drawable.
        Drawable iconFont = IconUtil.INSTANCE.createIconicFontDrawable(context, icon, IconSize.DEFAULT_DIP, iconColor);
        // Wraps clickAction in a Function0 that forwards to it and returns Unit.INSTANCE, which is
        // what the drawable overload expects.
        return addItem(quickAction, title, iconFont, new Function0<Unit>() {
            public final void invokeAction() {
                clickAction.invoke();
            }

            @Override
            public Unit invoke() {
                invokeAction();
                return Unit.INSTANCE;
            }
        });
    }

    public static final QuickActionItem addItem(final QuickAction quickAction, Context context,
                                                String title, IIcon icon, TPColor iconColor,
                                                final Function0<Unit> clickAction,
                                                final Function0<Unit> longClickAction)
    {
        Intrinsics.checkParameterIsNotNull(quickAction, "$this$addItem");
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(title, "title");
        Intrinsics.checkParameterIsNotNull(icon, "icon");
        Intrinsics.checkParameterIsNotNull(iconColor, "iconColor");
        Intrinsics.checkParameterIsNotNull(clickAction, "clickAction");
        Intrinsics.checkParameterIsNotNull(longClickAction, "longClickAction");
        // The item is already added with its click handler, so this overload only adds long-click
        // handling.
        QuickActionItem item = addItem(quickAction, context, title, icon, iconColor, clickAction);
        item.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View view) {
                quickAction.dismiss();
                longClickAction.invoke();
                // Returning true marks the long click as handled.
                return true;
            }
        });
        return item;
    }

    /**
     * The icon may be null; the item is then added with a title only.
     */
    public static final QuickActionItem addItem(final QuickAction quickAction, String title,
                                                Drawable icon, final Function0<Unit> action)
    {
        Intrinsics.checkParameterIsNotNull(quickAction, "$this$addItem");
        Intrinsics.checkParameterIsNotNull(title, "title");
        Intrinsics.checkParameterIsNotNull(action, "action");
        QuickActionItem item = new QuickActionItem();
        item.setTitle(title);
        if (icon != null) {
            try {
                item.setIcon(icon);
            } catch (OutOfMemoryError e) {
                MyLog.e(e);
            }
        }
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The popup is dismissed first, then the action runs.
                quickAction.dismiss();
                action.invoke();
            }
        });
        quickAction.addItem(item);
        return item;
    }
}
