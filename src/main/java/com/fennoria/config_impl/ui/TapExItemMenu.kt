/*
 * The rows of the tap-action dialog (TimelineActionSettingsFragment.showTapExDialog): one row per
 * action with its icon; the saved action's row carries a check mark on its right.
 */
package com.fennoria.config_impl.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.fennoria.domain.IconWithColor
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.IconItem
import com.fennoria.icon_api.MenuIcon

fun IconAlertDialogBuilder.addTapExItem(title: String, checked: Boolean, iconWithColor: IconWithColor, onClick: () -> Unit): IconItem =
    addMenu(MenuIcon(iconWithColor), title, onClick).markTapExChecked(checked, onClick)

@Suppress("DEPRECATION")
fun IconAlertDialogBuilder.addTapExItem(title: String, checked: Boolean, icon: Bitmap, onClick: () -> Unit): IconItem =
    addMenu(MenuIcon.DrawableIcon(BitmapDrawable(icon)), title, onClick).markTapExChecked(checked, onClick)

private fun IconItem.markTapExChecked(checked: Boolean, onClick: () -> Unit): IconItem =
    if (checked) setRightIcon(EntypoIcon.CHECK, onClick) else this
