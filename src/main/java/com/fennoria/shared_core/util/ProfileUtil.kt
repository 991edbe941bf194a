package com.fennoria.shared_core.util

import android.widget.TextView
import com.fennoria.domain.Theme

object ProfileUtil {
    /**
     * Links in profile texts (description, fields, url) take the current theme's url colour, as
     * the timeline renderers colour links in bodies.
     */
    @JvmStatic
    fun setLinkTextColorAsThemeUrlColor(textView: TextView) {
        textView.setLinkTextColor(Theme.currentTheme.urlColor.value)
    }
}
