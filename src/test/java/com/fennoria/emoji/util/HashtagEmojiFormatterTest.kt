/*
 * Checks that HashtagEmojiFormatter inserts a space after each known hashtag and lays an
 * EmojiImageSpan over that space. It also checks that such a span can still be measured when its
 * image lookup returns null.
 */
package com.fennoria.emoji.util

import android.graphics.Paint
import android.text.SpannableStringBuilder
import com.fennoria.emoji.ui.EmojiImageSpan
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HashtagEmojiFormatterTest {

    @Test
    fun eachKnownTagGetsAnImageOnASpaceAfterItAndLaterOffsetsShift() {
        val ssb = SpannableStringBuilder("#BB8 x #C3PO #bb8")
        HashtagEmojiFormatter.replaceHashtagEmojiToEmojiImageSpan(ssb, null)

        // Tags are case-sensitive, so the last one gets nothing
        assertEquals("#BB8  x #C3PO  #bb8", ssb.toString())
        val spans = ssb.getSpans(0, ssb.length, EmojiImageSpan::class.java).sortedBy { ssb.getSpanStart(it) }
        // Each inserted space shifts later text by one. #BB8 ends at 4, so its span is 4 to 5.
        // #C3PO moves from 7 to 8 and ends at 13, so its span is 13 to 14.
        assertEquals(listOf(4 to 5, 13 to 14), spans.map { ssb.getSpanStart(it) to ssb.getSpanEnd(it) })
        assertEquals("https://abs.twimg.com/hashflags/starwars2015/c3po.png", spans[1].source)
    }

    @Test
    fun aTagWhoseImageIsNotLoadedYetCanStillBeMeasured() {
        val ssb = SpannableStringBuilder("#BB8")
        HashtagEmojiFormatter.replaceHashtagEmojiToEmojiImageSpan(ssb) { null }

        val span = ssb.getSpans(0, ssb.length, EmojiImageSpan::class.java).single()
        // With no image, the span over the inserted space measures 0 wide.
        assertEquals(0, span.getSize(Paint(), ssb, 4, 5, null))
    }
}
