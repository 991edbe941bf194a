/*
 * Checks Bluesky rich-text facets, whose positions are UTF-8 byte offsets. It covers how link
 * facets expand to their full URI, how byte offsets map to string indices, and how post length is
 * counted.
 */
package com.fennoria.core_bsky

import com.fennoria.core_bsky.util.BsTextCounter
import com.fennoria.core_bsky.util.ByteStringCounter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.socialhub.kbsky.model.app.bsky.richtext.RichtextFacet
import work.socialhub.kbsky.model.app.bsky.richtext.RichtextFacetByteSlice
import work.socialhub.kbsky.model.app.bsky.richtext.RichtextFacetLink
import work.socialhub.kbsky.model.app.bsky.richtext.RichtextFacetMention

@RunWith(RobolectricTestRunner::class)
class BskyFacetTest {

    private fun facet(text: String, part: String, feature: Any): RichtextFacet {
        // The start is the encoded size of the text before the first occurrence of part; for
        // example, 見て😀 plus a space is 3 + 3 + 4 + 1 = 11 bytes.
        val start = text.substring(0, text.indexOf(part)).encodeToByteArray().size
        return RichtextFacet().apply {
            index = RichtextFacetByteSlice().apply {
                byteStart = start
                byteEnd = start + part.encodeToByteArray().size
            }
            // The features list holds the union type, so the feature is cast to it.
            features = mutableListOf(feature as work.socialhub.kbsky.model.app.bsky.richtext.RichtextFacetFeatureUnion)
        }
    }

    @Test
    fun shortenedLinksExpandToTheirUriAfterMultibyteText() {
        val text = "見て😀 example.com/articles/2024/0... と @bob.bsky.social"
        val facets = listOf(
            facet(text, "example.com/articles/2024/0...", RichtextFacetLink().apply { uri = "https://example.com/articles/2024/05/long-title" }),
            facet(text, "@bob.bsky.social", RichtextFacetMention().apply { did = "did:plc:bob" }),
        )

        // Only the link facet's span is replaced by its uri and the mention stays as text, with
        // offsets still lining up after the multibyte prefix.
        assertEquals(
            "見て😀 https://example.com/articles/2024/05/long-title と @bob.bsky.social",
            BsFacetUtil.expandFacets(text, facets),
        )
        // Null facets return the text unchanged.
        assertEquals("no facets", BsFacetUtil.expandFacets("no facets", null))
    }

    @Test
    fun facetByteOffsetsBecomeStringIndices() {
        // "é" is 2 bytes (1 char), "😀" is 4 bytes (2 chars)
        assertEquals(2, ByteStringCounter("é #tag").indexFromByte(3))
        // Byte 7 is the end of "é #tag" (2 + 1 + 1 + 3 bytes), so it maps to the string length 6.
        assertEquals(6, ByteStringCounter("é #tag").indexFromByte(7))
        // The emoji is 4 bytes but 2 UTF-16 chars, so byte 5, just after the space, is index 3.
        assertEquals(3, ByteStringCounter("😀 #tag").indexFromByte(5))
        // past the end: beyond text.length, which the renderers skip
        assertEquals(8, ByteStringCounter("é #tag").indexFromByte(9))
    }

    @Test
    fun postLengthCountsGraphemesOfThePostedText() {
        val counter = BsTextCounter()
        // e with a combining acute counts as one grapheme, the emoji as one and a as one, giving
        // 3.
        assertEquals(3, counter.getTextCountAsInt("e\u0301😀a"))
        // a link is posted shortened to 30 characters, without its scheme
        assertEquals(4 + 30, counter.getTextCountAsInt("see https://example.com/articles/2024/05/long-title"))
    }
}
