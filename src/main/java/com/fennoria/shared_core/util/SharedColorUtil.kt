package com.fennoria.shared_core.util

import android.graphics.Color
import androidx.annotation.ColorInt
import com.fennoria.domain.TPColor

object SharedColorUtil {
    /**
     * Each of R, G and B times factor (below 1 darker, above 1 lighter), kept within 0..255;
     * alpha stays. Example: 0x804020 with 0.5 gives 0x402010.
     */
    @ColorInt
    fun darkenColor(@ColorInt color: Int, factor: Float): Int {
        fun scale(c: Int) = (c * factor).toInt().coerceIn(0, 255)
        return Color.argb(Color.alpha(color), scale(Color.red(color)), scale(Color.green(color)), scale(Color.blue(color)))
    }
}

/**
 * Dark by the same luminance rule as SharedResourceUtil.isDarkColor (alpha ignored).
 */
fun TPColor.isDarkColor(): Boolean = SharedResourceUtil.isDarkColor(value)
