/*
 * Two overloads add one dialog row each, appending a marker to the label and colouring it orange
 * when the row is the current choice. They differ only in the icon they take: a drawable id or an
 * IconWithColor.
 */
@file:JvmName("TimelineSettingsFragmentKt")

package com.fennoria.config.ui

import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPColor
import com.fennoria.icon_api.IconAlertDialogBuilder

// 選択中の項目はラベルに印を付けてオレンジ色で表示する
fun IconAlertDialogBuilder.addTapExItem(
    string: String,
    selected: Boolean,
    iconRes: Int,
    clickAction: () -> Unit) {
    val menu = addMenu(string + (if (selected) "[SELECTED]" else ""), iconRes, clickAction)
    if (selected) {
        menu.setLeftLabelColor(TPColor.COLOR_ORANGE)
    }
}

/**
 * Used for every tap-action row except translate.
 */
fun IconAlertDialogBuilder.addTapExItem(
    string: String,
    selected: Boolean,
    iconWithColor: IconWithColor,
    clickAction: () -> Unit
) {
    val menu = addMenu(
        string + (if (selected) "[SELECTED]" else ""),
        iconWithColor
    ) { clickAction() }
    if (selected) {
        menu.setLeftLabelColor(TPColor.COLOR_ORANGE)
    }
}
