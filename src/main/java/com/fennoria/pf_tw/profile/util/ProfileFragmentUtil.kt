/*
 * Formats a nullable count with DecimalFormat grouping in the default locale, e.g. 1234567 gives
 * 1,234,567 in English; null gives "0".
 */
package com.fennoria.pf_tw.profile.util

import java.text.DecimalFormat

object ProfileFragmentUtil {
    fun formatCountText(integer: Int?): CharSequence {
        val pattern = "#,###"
        return if (integer != null) {
            val formatter = DecimalFormat(pattern)
            formatter.format(integer.toLong())
        } else {
            "0"
        }
    }
}
