/*
 * Extension helpers that turn a MenuActionType into UI entries. Each one resolves the MenuAction
 * through MenuActionProvider with a Context. It then passes the action's title and icon to a
 * QuickAction popup, an IconAlertDialogBuilder menu or a ButtonIconDescription.
 */
@file:JvmName("MenuActionKt")

package com.fennoria.core.domain

import android.content.Context
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.IconItem
import com.fennoria.icon_api.MenuIcon
import com.fennoria.shared_core.util.addItem
import quickaction.QuickActionItem
import quickaction.QuickAction

/**
 * Converts the icon to a Drawable with the same context used to resolve the action, and sets only
 * a click handler; the overload further down also registers a long-click handler.
 */
fun QuickAction.addItemByAction(context: Context, action: MenuActionType, clickAction: Function0<Unit>): QuickActionItem {
    val menuAction = MenuActionProvider.getAction(action, context)

    return this.addItem(
        title = menuAction.title,
        drawable = menuAction.icon.toDrawable(context),
        onClickAction = clickAction,
    )
}

fun IconAlertDialogBuilder.addMenuByAction(actionType: MenuActionType, suffix: String? = null, clickAction: Function0<Unit>): IconItem {
    // The context comes from the builder's ab field, and the !! throws if it is null.
    val context = ab.context!!
    val menuAction = MenuActionProvider.getAction(actionType, context)
    // A null suffix adds nothing; any other suffix is appended directly, with no separator.
    val title = menuAction.title + (suffix ?: "")
    return this.addMenu(icon = menuAction.icon, title = title, onClick = clickAction)
}

fun MenuAction.toButtonIconDescription(context: Context): ButtonIconDescription {
    val icon = this.icon
    // Resource-id icons keep their id unresolved; any other icon is turned into a Drawable now,
    // and the !! throws if that conversion gives null.
    return if (icon is MenuIcon.DrawableResIcon) {
        ButtonIconDescription(
            drawableResourceId = icon.drawableId,
            description = this.title,
        )
    } else {
        ButtonIconDescription(
            drawable = icon.toDrawable(context)!!,
            description = this.title,
        )
    }
}

fun QuickAction.addItemByAction(context: Context, action: MenuActionType, clickAction: Function0<Unit>, longClickAction: Function0<Unit>): QuickActionItem {
    val menuAction = MenuActionProvider.getAction(action, context)

    return this.addItem(
        title = menuAction.title,
        drawable = menuAction.icon.toDrawable(context),
        onClickAction = clickAction,
        onLongClickAction = longClickAction,
    )
}
