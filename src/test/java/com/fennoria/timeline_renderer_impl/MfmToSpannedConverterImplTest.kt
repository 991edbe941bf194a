/*
 * Gets the MFM converter from the global Koin context, passing a logger as its parameter, and
 * checks the text and spans produced from one line of markup. The test starts no Koin itself, so
 * the binding must already be in the global context when the field is initialised.
 */
package com.fennoria.timeline_renderer_impl

import android.graphics.Typeface
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import com.fennoria.timeline_renderer_api.MfmToSpannedConverter
import jp.quasatro.util.MyLogger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner

/**
 * Misskey's MFM as the converter bound in the app's Koin module draws it.
 */
@RunWith(RobolectricTestRunner::class)
class MfmToSpannedConverterImplTest {
    private val converter = GlobalContext.get().get<MfmToSpannedConverter> { parametersOf(MyLogger("mfm")) }

    @Test
    fun markupBecomesStyledTextAndUnclosedMarkupStaysAsTyped() {
        // 14f is the base text size. The escaped \$ passes a literal dollar sign, so the $[...]
        // markup reaches the converter.
        val spanned = converter.convertMfmToSpanned("a **bold** \$[x2 big] \$[ruby 漢字 かんじ] **open", 14f)
        // Trace: **bold** becomes "bold", $[x2 big] becomes "big", and the ruby markup leaves only
        // its base "漢字". "**open" has no closing mark and stays as typed.
        assertEquals("a bold big 漢字 **open", spanned.toString())

        // single() also proves the unclosed "**open" produced no second bold span.
        val bold = spanned.getSpans(0, spanned.length, StyleSpan::class.java).single()
        assertEquals(Typeface.BOLD, bold.style)
        assertEquals("bold", spanned.subSequence(spanned.getSpanStart(bold), spanned.getSpanEnd(bold)).toString())

        val big = spanned.getSpans(0, spanned.length, RelativeSizeSpan::class.java).single()
        // x2 becomes a RelativeSizeSpan of 2f.
        assertEquals(2f, big.sizeChange)

        // The reading is not in the text; the one ruby span covers just the base characters.
        val ruby = spanned.getSpans(0, spanned.length, MyRubySpan::class.java).single()
        assertEquals("漢字", spanned.subSequence(spanned.getSpanStart(ruby), spanned.getSpanEnd(ruby)).toString())
    }
}
