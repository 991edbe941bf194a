package com.fennoria.shared_core.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import com.fennoria.domain.IconWithColor
import com.fennoria.icon_api.toDrawable
import quickaction.QuickAction
import quickaction.QuickActionItem

object QuickActionUtil {
    /**
     * A popup menu anchored to the view; items are added with addItem, then show() opens it.
     */
    fun create(anchor: View): QuickAction = QuickAction(anchor)
}

/**
 * Adds one item: the click runs onClickAction, a long press onLongClickAction (when given).
 */
fun QuickAction.addItem(
    title: String,
    drawable: Drawable?,
    onClickAction: () -> Unit,
    onLongClickAction: (() -> Unit)? = null,
): QuickActionItem {
    val item = QuickActionItem()
    item.setTitle(title)
    item.setIcon(drawable)
    item.setOnClickListener { onClickAction() }
    if (onLongClickAction != null) {
        item.setOnLongClickListener {
            onLongClickAction()
            true
        }
    }
    addItem(item)
    return item
}

/**
 * The same with an icon of the app's icon set, drawn in its color at the default menu size.
 */
fun QuickAction.addItem(context: Context, title: String, icon: IconWithColor, onClickAction: () -> Unit): QuickActionItem {
    return addItem(title, icon.toDrawable(context), onClickAction)
}
