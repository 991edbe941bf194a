package com.fennoria.core_bsky.util

import com.fennoria.shared_api.TextCounter
import work.socialhub.kbsky.util.facet.FacetUtil
import java.text.BreakIterator

/**
 * Counts a post body as Bluesky limits it: in graphemes (user-perceived characters), of the text
 * as it is posted, i.e. with links shortened as FacetUtil's display text shortens them.
 */
class BsTextCounter : TextCounter {

    override fun getTextCountAsFloat(text: String): Float = getTextCountAsInt(text).toFloat()

    override fun getTextCountAsInt(text: String): Int {
        val postedText = FacetUtil.extractFacets(text).displayText()
        val iterator = BreakIterator.getCharacterInstance()
        iterator.setText(postedText)
        var count = 0
        while (iterator.next() != BreakIterator.DONE) {
            count++
        }
        return count
    }
}
