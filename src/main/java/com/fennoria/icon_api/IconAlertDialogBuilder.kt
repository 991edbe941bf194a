/*
 * Defines the contract for building alert dialogs that have icons and an icon menu list. Title,
 * icon and message setters return the builder so calls can be chained, while button and listener
 * setters return nothing. Each addMenu call returns an IconItem that can be configured further.
 * create or show produce the resulting IconAlertDialog.
 */
package com.fennoria.icon_api

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import jp.quasatro.ui.MyAlertDialog

interface IconAlertDialogBuilder {
    val context: Context
    val ab: MyAlertDialog.Builder

    fun setTitle(@StringRes resId: Int): IconAlertDialogBuilder
    fun setTitle(title: CharSequence): IconAlertDialogBuilder

    /**
     * onClick defaults to null, so a button can be added without a handler.
     */
    fun setPositiveButton(
        @StringRes resId: Int,
        onClick: (() -> Unit)? = null
    )

    fun setPositiveButton(
        text: CharSequence,
        onClick: (() -> Unit)? = null
    )

    fun show(): IconAlertDialog
    fun setOnCancelListener(listener: () -> Unit)
    fun setOnDismissListener(listener: () -> Unit)
    fun setAppIcon(): IconAlertDialogBuilder
    fun setAppTitleWithIcon(): IconAlertDialogBuilder
    fun setView(view: View)

    fun setNegativeButton(
        @StringRes resId: Int, onClick: (() -> Unit)? = null)

    fun setNegativeButton(
        text: CharSequence, onClick: (() -> Unit)? = null)

    fun setNeutralButton(
        @StringRes resId: Int, onClick: (() -> Unit)? = null)

    fun setNeutralButton(
        text: CharSequence, onClick: (() -> Unit)? = null)

    fun setIcon(@DrawableRes resId: Int): IconAlertDialogBuilder
    fun setIcon(icon: Drawable): IconAlertDialogBuilder

    /**
     * The number of menu items added so far through addMenu and addTwiccaPluginMenus.
     */
    val menuSize: Int

    /**
     * The returned IconItem lets the caller set icons, colours and background on that one row
     * after adding it.
     */
    fun addMenu(
        icon: MenuIcon,
        @StringRes resId: Int,
        onClick: () -> Unit
    ): IconItem

    fun addMenu(
        icon: MenuIcon,
        title: CharSequence,
        onClick: () -> Unit
    ): IconItem

    fun addMenu(
        @StringRes resId: Int,
        onClick: () -> Unit
    ): IconItem

    fun addMenu(
        title: CharSequence,
        onClick: () -> Unit
    ): IconItem
    /**
     * The lambda receives an Int and returns a Boolean result for the long click.
     */
    fun setLongClickAction(action: (Int) -> Boolean)
    /**
     * Each ResolveInfo is shown using packageManager, and action is called with the entry that was
     * chosen.
     */
    fun addTwiccaPluginMenus(
        resolveInfoList: List<ResolveInfo>,
        packageManager: PackageManager,
        action: (ResolveInfo) -> Unit
    )
    fun setMessage(@StringRes resId: Int): IconAlertDialogBuilder
    fun setMessage(message: CharSequence): IconAlertDialogBuilder
    /**
     * Controls whether picking a menu item closes the dialog by itself.
     */
    fun setAutoCloseDialog(autoCloseDialog: Boolean)
    fun create(): IconAlertDialog
}
