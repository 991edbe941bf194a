/*
 * Two addTapExItem overloads append a menu row through addMenu, one taking a drawable id and the
 * other an icon with a color. A selected row gets "[SELECTED]" appended with no space, so "Reply"
 * becomes "Reply[SELECTED]", plus an orange left label.
 */
package com.fennoria.config.ui

import c.b.a.a.a.d_2

import com.fennoria.domain.TPColor
import com.fennoria.icon_api.IconAlertDialogBuilder

fun IconAlertDialogBuilder.addTapExItem(
    text: String,
    selected: Boolean,
    iconId: Int,
    clickAction: () -> Unit
) {
    addMenu(text + if (selected) "[SELECTED]" else "", iconId, clickAction).let {
        if (selected) {
            it.setLeftLabelColor(TPColor.COLOR_ORANGE)
        }
    }
}

fun IconAlertDialogBuilder.addTapExItem(
    text: String,
    selected: Boolean,
    icon: d_2,
    color: TPColor,
    clickAction: () -> Unit
) {
    addMenu(text + if (selected) "[SELECTED]" else "", icon, color) { clickAction() }.let {
        if (selected) {
            it.setLeftLabelColor(TPColor.COLOR_ORANGE)
        }
    }
}
