/*
 * Turns MFM text into spans in one left-to-right scan: at each index convertIn tries inline code,
 * then a $[...] function, then the tag table, and otherwise copies one character. The text between
 * a pair goes back through convertIn by way of appendSpanned, so markup nests, and the pair's
 * spans are laid over everything that recursive call appended. Any exception during the scan is
 * logged, and the input is returned unstyled, with its markup characters left in.
 */
package com.fennoria.timeline_renderer_impl

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AlignmentSpan
import android.text.Layout
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import com.fennoria.timeline_renderer_api.MfmToSpannedConverter
import jp.quasatro.util.MyLogger

/**
 * Misskey's MFM markup as styled text: **bold**, <b>, <i>, ~~strike~~, <s>, <small>, <center>,
 * `code`, and the $[name text] functions ($[x2]/$[x3]/$[x4] enlarge, $[ruby base reading] puts the
 * reading above the base, the others show their text plainly). Markup that is not closed stays as
 * typed.
 */
class MfmToSpannedConverterImpl(private val logger: MyLogger) : MfmToSpannedConverter {

    /**
     * spans is a factory so that every match gets new span objects; setting one span object on a
     * Spannable a second time moves it instead of adding a copy.
     */
    private class Tag(val open: String, val close: String, val spans: () -> List<Any>)

    private val tags = listOf(
        Tag("**", "**") { listOf(StyleSpan(Typeface.BOLD)) },
        Tag("<b>", "</b>") { listOf(StyleSpan(Typeface.BOLD)) },
        Tag("<i>", "</i>") { listOf(StyleSpan(Typeface.ITALIC)) },
        Tag("~~", "~~") { listOf(StrikethroughSpan()) },
        Tag("<s>", "</s>") { listOf(StrikethroughSpan()) },
        Tag("<small>", "</small>") { listOf(RelativeSizeSpan(0.8f)) },
        Tag("<center>", "</center>") { listOf(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER)) },
    )

    override fun convertMfmToSpanned(text: String, textSize: Float): Spanned {
        val ssb = SpannableStringBuilder()
        try {
            convertIn(ssb, text)
        } catch (e: Exception) {
            logger.ee(e)
            return SpannableStringBuilder(text)
        }
        return ssb
    }

    private fun convertIn(ssb: SpannableStringBuilder, text: String) {
        var i = 0
        while (i < text.length) {
            // inline code: nothing inside is markup
            if (text[i] == '`') {
                // A backtick with no later backtick falls through and is copied as a plain
                // character. "a `b` c" gives "a b c" with "b" in monospace; plain = true keeps any
                // "**" inside it literal.
                val end = text.indexOf('`', i + 1)
                if (end > i) {
                    appendSpanned(ssb, text.substring(i + 1, end), listOf(TypefaceSpan("monospace")), plain = true)
                    i = end + 1
                    continue
                }
            }
            // $[name text]
            if (text.startsWith("$[", i)) {
                // When no matching "]" exists, the result is -1 and only the "$" is copied; the
                // scan goes on at "[".
                val end = findFunctionEnd(text, i + 2)
                if (end > 0) {
                    appendFunction(ssb, text.substring(i + 2, end))
                    i = end + 1
                    continue
                }
            }
            val tag = tags.firstOrNull { text.startsWith(it.open, i) }
            if (tag != null) {
                // The closer is searched from just after the opener, with no nesting of the same
                // tag, so "**a **b** c**" makes "a " bold, leaves "b" plain and makes " c" bold.
                val end = text.indexOf(tag.close, i + tag.open.length)
                if (end > i) {
                    appendSpanned(ssb, text.substring(i + tag.open.length, end), tag.spans())
                    i = end + tag.close.length
                    continue
                }
            }
            ssb.append(text[i])
            i++
        }
    }

    private fun appendSpanned(ssb: SpannableStringBuilder, inner: String, spans: List<Any>, plain: Boolean = false) {
        val start = ssb.length
        if (plain) ssb.append(inner) else convertIn(ssb, inner)
        for (span in spans) {
            // The spans run from start to the builder's end after the inner text was appended, so
            // they cover nested output; EXCLUSIVE_EXCLUSIVE keeps text appended later at either
            // edge outside them.
            ssb.setSpan(span, start, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * Index of the "]" that closes the function whose body starts at from, or -1.
     */
    private fun findFunctionEnd(text: String, from: Int): Int {
        // Brackets are counted so that nested functions end at their own "]": for "$[x2 $[x3 a]]"
        // depth rises to 1 at the inner "[", falls to 0 at the first "]", and the second "]" is
        // returned.
        var depth = 0
        for (j in from until text.length) {
            when (text[j]) {
                '[' -> depth++
                ']' -> if (depth == 0) return j else depth--
            }
        }
        return -1
    }

    private fun appendFunction(ssb: SpannableStringBuilder, body: String) {
        val space = body.indexOf(' ')
        // A body without a space, such as "$[x2]", appends nothing, and the caller still moves
        // past its "]".
        if (space < 0) return
        // "x2.speed=1s" and the like: the name is what comes before the options
        val name = body.substring(0, space).substringBefore('.')
        val inner = body.substring(space + 1)
        when (name) {
            "x2" -> appendSpanned(ssb, inner, listOf(RelativeSizeSpan(2f)))
            "x3" -> appendSpanned(ssb, inner, listOf(RelativeSizeSpan(3f)))
            "x4" -> appendSpanned(ssb, inner, listOf(RelativeSizeSpan(4f)))
            "ruby" -> {
                // The last space splits base from reading, so "$[ruby a b c]" gives base "a b",
                // converted as markup, and reading "c", passed to MyRubySpan as typed.
                val separator = inner.lastIndexOf(' ')
                if (separator < 0) {
                    convertIn(ssb, inner)
                } else {
                    appendSpanned(ssb, inner.substring(0, separator), listOf(MyRubySpan(inner.substring(separator + 1))))
                }
            }
            else -> convertIn(ssb, inner)
        }
    }
}
