/*
 * The size of an icon in dip; toPixel converts it for the given context's display.
 */
package com.fennoria.domain

import android.content.Context
import jp.quasatro.util.TkUtil

data class IconSize(val dip: Int) {

    fun toPixel(context: Context): Int = TkUtil.dipToPixel(context, dip)

    fun toFloat(): Float = dip.toFloat()

    companion object {
        /**
         * The size of menu icons.
         */
        @JvmField
        val DEFAULT_DIP = IconSize(32)
    }
}
