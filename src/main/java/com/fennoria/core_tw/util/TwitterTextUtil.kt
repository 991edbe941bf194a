/*
 * Counts tweet length with twitter-text's Validator, counting every URL as 23 characters. The 2X
 * path first rewrites the text through TextCountUtil and then counts the result.
 */
package com.fennoria.core_tw.util

import com.twitter.Validator
import com.fennoria.shared_core.util.TextCountUtil

object TwitterTextUtil {

    fun getTweetLength(text: String): Int {
        val configuration = Validator()
        val maxUrlLength = 23
        configuration.shortUrlLength = maxUrlLength
        return configuration.getTweetLength(text)
    }

    /**
     * Halves a 280-scale count. For example, 283 gives 142 because odd counts above 280 round up,
     * while 279 gives 139 because it rounds down.
     */
    fun convertTo140RuleCount(count: Int): Int {
        val count140 = count / 2
        return if (count > 280 && count % 2 == 1) {
            count140 + 1
        } else count140
    }

    fun countTweetLength(commentText: String): Int {
        return getTweetLength2X(commentText)
    }

    fun getTweetLength2X(text: String): Int {
        val fake2x = TextCountUtil.convertToFake2XText(text)
        return getTweetLength(fake2x)
    }
}
