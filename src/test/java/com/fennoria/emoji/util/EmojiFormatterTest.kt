/*
 * Checks the emoji scanner in EmojiHelperImpl in two forms. A callback form reports each match's
 * range, text and image URL. A span form wraps each match in a span made by the given factory and
 * returns how many it made. Image names are compared after removing the shared URL prefix.
 */
package com.fennoria.emoji.util

import android.graphics.drawable.ColorDrawable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import com.fennoria.emoji.EmojiHelperImpl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmojiFormatterTest {

    private val prefix = EmojiFormatter.TWEMOJI_URL_PREFIX

    @Test
    fun eachEmojiSequenceIsOneMatchNamedByItsCodePoints() {
        val text = "a\uD83D\uDE00 \uD83D\uDC4D\uD83C\uDFFD\uD83C\uDDEF\uD83C\uDDF5 #\uFE0F\u20E3 " +
            "\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67 \u2764\uFE0F \u2764 1# ok"
        val found = ArrayList<String>()
        // The callback checks that each reported range cuts out exactly the matched text, then
        // keeps only the file name of the URL.
        EmojiHelperImpl().forEachEmojis(text) { start, end, matched, url ->
            assertEquals(matched, text.substring(start, end))
            found.add(url.removePrefix(prefix))
        }
        // FE0F is dropped from the name unless the sequence holds a ZWJ; a text-style heart
        // without FE0F and a lone '#' are no emoji.
        assertEquals(
            listOf("1f600.png", "1f44d-1f3fd.png", "1f1ef-1f1f5.png", "23-20e3.png",
                "1f468-200d-1f469-200d-1f467.png", "2764.png"),
            found
        )
    }

    @Test
    fun spanFactoryFormCoversEachEmojiAndCountsThem() {
        val ssb = SpannableStringBuilder("x\uD83D\uDE00y\uD83C\uDF89")
        val count = EmojiHelperImpl().replaceEmojiToEmojiImageSpan(ssb) { ImageSpan(ColorDrawable(), it) }
        assertEquals(2, count)
        val spans = ssb.getSpans(0, ssb.length, ImageSpan::class.java).sortedBy { ssb.getSpanStart(it) }
        // Offsets are UTF-16 units, and each emoji here is a surrogate pair: x sits at 0, the
        // first emoji at 1 to 3, y at 3, and the second emoji at 4 to 6.
        assertEquals(listOf(1 to 3, 4 to 6), spans.map { ssb.getSpanStart(it) to ssb.getSpanEnd(it) })
        // The span source is the full URL: the prefix plus the code point name.
        assertEquals(prefix + "1f389.png", spans[1].source)
    }
}
