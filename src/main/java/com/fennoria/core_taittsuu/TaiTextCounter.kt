/*
 * Counts post length in half-units. The text is expanded so double-width characters take two
 * characters each, and the length is then halved.
 */
package com.fennoria.core_taittsuu

import com.fennoria.shared_api.TextCounter
import com.fennoria.shared_core.util.TextCountUtil

class TaiTextCounter : TextCounter {

    private fun convertToFake2XTextForTaittsuu(s: String): String {
        return s.replace("[“”]".toRegex(), "XY")   // タイッツーの全角html文字列「”」「“」は実質の2倍に匹敵する
    }

    override fun getTextCountAsFloat(text: String): Float {
        val fakeText = convertToFake2XTextForTaittsuu(TextCountUtil.convertToFake2XText(text))
        // For example, an expanded length of 5 gives 2.5.
        val result = fakeText.length / 2f
        return result
    }
}
