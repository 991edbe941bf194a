/*
 * Collects a dialog's title, message, buttons and icon menu rows. Most settings go straight to the
 * wrapped MyAlertDialog.Builder, and the rows are kept in items. create turns the rows into an
 * adapter from IconAlertDialogUtil, whose row taps call back here by position. It then wraps the
 * built dialog in an IconAlertDialogImpl that shares the same items list. autoCloseDialog and
 * longClickAction are read when a row is tapped, not when create runs, so setting them after
 * create still takes effect.
 */
package com.fennoria.icon_impl

import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.view.View
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.IconItem
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_impl.ui.IconAlertDialogUtil
import jp.quasatro.ui.MyAlertDialog

/**
 * Builds a MyAlertDialog whose menu rows carry icons. Picking a row runs its action and, unless
 * setAutoCloseDialog(false) was called, closes the dialog.
 */
internal class IconAlertDialogBuilderImpl(override val context: Context) : IconAlertDialogBuilder {

    override val ab: MyAlertDialog.Builder = MyAlertDialog.Builder(context)

    /**
     * Menu rows in the order they were added. A row's position in the dialog is its index here.
     */
    private val items = ArrayList<IconItemImpl>()
    private var longClickAction: ((Int) -> Boolean)? = null
    private var autoCloseDialog = true
    /**
     * The dialog from the latest create. A row tap dismisses it when autoCloseDialog is true.
     */
    private var dialog: IconAlertDialogImpl? = null

    override val menuSize: Int
        get() = items.size

    override fun setTitle(resId: Int): IconAlertDialogBuilder = apply { ab.setTitle(resId) }

    override fun setTitle(title: CharSequence): IconAlertDialogBuilder = apply { ab.setTitle(title) }

    override fun setMessage(resId: Int): IconAlertDialogBuilder = apply { ab.setMessage(resId) }

    override fun setMessage(message: CharSequence): IconAlertDialogBuilder = apply { ab.setMessage(message) }

    override fun setIcon(resId: Int): IconAlertDialogBuilder = apply { ab.setIcon(resId) }

    override fun setIcon(icon: Drawable): IconAlertDialogBuilder = apply { ab.setIcon(icon) }

    override fun setAppIcon(): IconAlertDialogBuilder = apply { ab.setAppIcon() }

    override fun setAppTitleWithIcon(): IconAlertDialogBuilder = apply { ab.setAppTitleWithIcon() }

    override fun setView(view: View) {
        ab.setView(view)
    }

    /**
     * Wraps the callback so that the button's dialog and index arguments are dropped.
     */
    private fun listener(onClick: (() -> Unit)?): DialogInterface.OnClickListener? =
        onClick?.let { DialogInterface.OnClickListener { _, _ -> it() } }

    override fun setPositiveButton(resId: Int, onClick: (() -> Unit)?) {
        ab.setPositiveButton(resId, listener(onClick))
    }

    override fun setPositiveButton(text: CharSequence, onClick: (() -> Unit)?) {
        ab.setPositiveButton(text, listener(onClick))
    }

    override fun setNegativeButton(resId: Int, onClick: (() -> Unit)?) {
        ab.setNegativeButton(resId, listener(onClick))
    }

    override fun setNegativeButton(text: CharSequence, onClick: (() -> Unit)?) {
        ab.setNegativeButton(text, listener(onClick))
    }

    override fun setNeutralButton(resId: Int, onClick: (() -> Unit)?) {
        ab.setNeutralButton(resId, listener(onClick))
    }

    override fun setNeutralButton(text: CharSequence, onClick: (() -> Unit)?) {
        ab.setNeutralButton(text, listener(onClick))
    }

    override fun setOnCancelListener(listener: () -> Unit) {
        ab.setOnCancelListener { listener() }
    }

    override fun setOnDismissListener(listener: () -> Unit) {
        ab.setOnDismissListener { listener() }
    }

    override fun addMenu(icon: MenuIcon, resId: Int, onClick: () -> Unit): IconItem =
        addMenu(icon, context.getString(resId), onClick)

    override fun addMenu(icon: MenuIcon, title: CharSequence, onClick: () -> Unit): IconItem {
        // A URL icon starts with no drawable and keeps its URL, roundness and size for the adapter
        // to load. A resource icon keeps its id. Any other MenuIcon is turned into a drawable
        // right away.
        val item = when (icon) {
            is MenuIcon.DrawableResIcon -> IconItemImpl(title, icon.drawableId)
            is MenuIcon.IconUrl -> IconItemImpl(title, null as Drawable?).apply {
                setLeftIconUrl(icon.url)
                setLeftIconRounded(icon.rounded)
                setLeftIconSizeDip(icon.iconSizeDip)
            }
            else -> IconItemImpl(title, icon.toDrawable(context))
        }
        // Both kinds of sub icon are passed on with subIconRate. When both exist, the URL one is
        // set last.
        icon.subIconDrawable?.let { item.setLeftSubIconDrawable(it, icon.subIconRate, 0) }
        icon.subIconUrl?.let { item.setLeftSubIconUrl(it, icon.subIconRate, 0) }
        return addItem(item, onClick)
    }

    override fun addMenu(resId: Int, onClick: () -> Unit): IconItem =
        addMenu(context.getString(resId), onClick)

    /**
     * Icon id 0 means no left icon resource, so the row shows only its text.
     */
    override fun addMenu(title: CharSequence, onClick: () -> Unit): IconItem =
        addItem(IconItemImpl(title, 0), onClick)

    private fun addItem(item: IconItemImpl, onClick: () -> Unit): IconItem {
        item.clickAction = onClick
        items.add(item)
        return item
    }

    override fun setLongClickAction(action: (Int) -> Boolean) {
        longClickAction = action
    }

    override fun addTwiccaPluginMenus(
        resolveInfoList: List<ResolveInfo>,
        packageManager: PackageManager,
        action: (ResolveInfo) -> Unit
    ) {
        // Each ResolveInfo becomes one row with the app's icon and label. A tap passes that
        // ResolveInfo to action.
        for (resolveInfo in resolveInfoList) {
            addMenu(MenuIcon.DrawableIcon(resolveInfo.loadIcon(packageManager)), resolveInfo.loadLabel(packageManager)) {
                action(resolveInfo)
            }
        }
    }

    override fun setAutoCloseDialog(autoCloseDialog: Boolean) {
        this.autoCloseDialog = autoCloseDialog
    }

    override fun create(): IconAlertDialog {
        // With no rows no adapter is set, so the dialog has no list and its notifyDataSetChanged
        // does nothing.
        val adapter = if (items.isEmpty()) {
            null
        } else {
            // The builder's item listener is null because each row's text view handles its own
            // taps and long presses, and these call the lambdas below by position. A long press
            // with no action set returns false, so it is not consumed.
            IconAlertDialogUtil.createAdapter(
                context,
                items,
                onClick = { position ->
                    items[position].clickAction?.invoke()
                    if (autoCloseDialog) {
                        dialog?.dismiss()
                    }
                },
                onLongClick = { position -> longClickAction?.invoke(position) ?: false },
            ).also { ab.setAdapter(it, null) }
        }
        // dialog is set here so the row tap lambda can dismiss it. Calling create again replaces
        // it.
        return IconAlertDialogImpl(ab.create(), items, adapter).also { dialog = it }
    }

    /**
     * Creates and shows in one step, so the returned dialog is already visible.
     */
    override fun show(): IconAlertDialog = create().also { it.show() }
}
