/*
 * Paints a Button with fixed legacy background and text colors, picking the light or dark pair
 * from the lightTheme argument rather than from the current theme.
 */
package com.fennoria.shared_core.util

import android.content.Context
import android.widget.Button

import com.fennoria.shared_core.R

object SharedButtonUtil {
    @Suppress("SameParameterValue")
    fun setButtonColorAsLegacyColor(context: Context, button: Button, lightTheme: Boolean) {
        if (lightTheme) {
            button.setBackgroundColor(context.getColor(R.color.myButtonColorLight))
            button.setTextColor(context.getColor(R.color.myOnButtonColorLight))
        } else {
            button.setBackgroundColor(context.getColor(R.color.myButtonColorDark))
            button.setTextColor(context.getColor(R.color.myOnButtonColorDark))
        }
    }
}
