package com.fennoria.shared_core

import java.text.DecimalFormat

object TextFormatUtil {
    /**
     * Grouped by thousands in the default locale: 1234567 gives "1,234,567".
     */
    fun formatCountText(count: Long): CharSequence = DecimalFormat("#,###").format(count)

    fun formatCountText(count: Int): CharSequence = formatCountText(count.toLong())
}
