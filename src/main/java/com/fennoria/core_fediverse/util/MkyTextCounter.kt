/*
 * Counts text length in Unicode code points, so a surrogate pair counts once.
 */
package com.fennoria.core_fediverse.util

import com.fennoria.shared_api.TextCounter
import jp.quasatro.util.CodePointUtil

class MkyTextCounter : TextCounter {
    override fun getTextCountAsFloat(text: String): Float {
        return CodePointUtil.toCodePointArray(text).size.toFloat()
    }

    /**
     * Body and CW lengths add into one total.
     */
    fun countNoteLength(bodyText: String, spoilerText: String): Int {
        return getTextCountAsInt(bodyText) + getTextCountAsInt(spoilerText)
    }
}
