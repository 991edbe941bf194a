/*
 * Offers each color in TPColor.SELECTABLE_COLORS as a menu entry, plus a final entry that calls
 * showColorPicker, and reports the choice through OnColorSelectedListener. showColorSelectMenu
 * builds the menu with the activity's icon dialog builder and passes its listener on to
 * showColorPicker, so a choice from either path reaches the same onColorSelected.
 */
package com.fennoria.config.util

import android.app.Activity
import com.fennoria.config.R
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.asIconProvider
import r.a.a

object ColorSelector {

    interface OnColorSelectedListener {
        fun onColorSelected(color: TPColor)
    }

    fun showColorSelectMenu(
        activity: Activity?,
        currentColor: TPColor,
        listenerTextId: Int,
        onColorSelectedListener: OnColorSelectedListener
    ) {
        if (activity == null) {
            return
        }
        val iconProvider = activity.asIconProvider()
        val builder = iconProvider.createIconAlertDialogBuilder(activity)
        // A negative id leaves the menu without a title.
        if (listenerTextId >= 0) {
            builder.setTitle(listenerTextId)
        }
        val colors = TPColor.SELECTABLE_COLORS
        val selectableColorNames = activity.resources.getStringArray(R.array.color_names)
        for (i in colors.indices) {
            val color = colors[i]
            // Names are matched to colors by index, so R.array.color_names needs at least as many
            // entries as SELECTABLE_COLORS.
            var colorName = selectableColorNames[i]
            val alphaColor = color.or(TPColor(color.value + 0x01))
            if (color == currentColor) {
                colorName += " [CURRENT]"
            }
            builder.addMenu(
                colorName, TPIcons.checkIcon, color
            ) { onColorSelectedListener.onColorSelected(color) }
                .setLeftLabelColor(alphaColor)
        }
        builder.addMenu(R.string.other_color_with_color_picker, TPIcons.colorPickerIcon, currentColor) {
            showColorPicker(activity, currentColor, onColorSelectedListener)
        }
        builder.create().show()
    }

    internal fun showColorPicker(activity: Activity, curColor: TPColor, listener: OnColorSelectedListener) {
        // Constructs a with the activity, the current color's int value and a callback, then calls
        // d(); onCancel does nothing, and onOk wraps the returned int in TPColor for the listener.
        a(activity, curColor.value, object : a.h_2 {
            override fun onCancel(dialog: a) {
                // nop
            }

            override fun onOk(dialog: a, color: Int) {
                listener.onColorSelected(TPColor(color))
            }
        }).d()
    }
}
