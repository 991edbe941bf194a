package com.fennoria.emoji.util

import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import com.fennoria.emoji.ui.EmojiImageSpan

/**
 * Finds emoji in text and hands each one over as its Twitter emoji (twemoji) image URL: single
 * emoji, emoji with a skin tone, keycaps, flags and ZWJ sequences such as families. The image
 * name is the sequence's code points in lower-case hex joined by '-', with U+FE0F dropped unless
 * the sequence holds a ZWJ.
 */
object EmojiFormatter {

    const val TWEMOJI_URL_PREFIX = "https://abs.twimg.com/emoji/v2/72x72/"

    private const val ZWJ = 0x200D
    private const val VS16 = 0xFE0F
    private const val KEYCAP = 0x20E3
    private const val TAG_END = 0xE007F

    /**
     * Calls action for each emoji of text, in order, with its [start, end) char offsets, the
     * matched text and its image URL.
     */
    fun forEachEmojis(text: String, action: (start: Int, end: Int, matchedText: String, emojiFilepath: String) -> Unit) {
        var i = 0
        while (i < text.length) {
            val end = matchEmoji(text, i)
            if (end > i) {
                val matched = text.substring(i, end)
                action(i, end, matched, toImageUrl(matched))
                i = end
            } else {
                i += Character.charCount(text.codePointAt(i))
            }
        }
    }

    /**
     * Puts an EmojiImageSpan over each emoji of ssb, with the drawable the getter gives for its
     * image URL. getter が null の場合は空の img (EmojiImageSpan) を設定するだけ
     */
    fun replaceEmojiToEmojiImageSpan(ssb: SpannableStringBuilder, getter: Html.ImageGetter?) {
        forEachEmojis(ssb.toString()) { start, end, _, url ->
            val d = getter?.getDrawable(url)
            ssb.setSpan(EmojiImageSpan(d, url), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * Puts the span spanFactory makes for each emoji's image URL over that emoji, and returns how
     * many emoji were replaced.
     */
    fun replaceEmojiToEmojiImageSpan(ssb: SpannableStringBuilder, spanFactory: (url: String) -> ImageSpan): Int {
        var count = 0
        forEachEmojis(ssb.toString()) { start, end, _, url ->
            ssb.setSpan(spanFactory(url), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            count++
        }
        return count
    }

    fun toImageUrl(emoji: String): String {
        val keepVs16 = emoji.indexOf(ZWJ.toChar()) >= 0
        val names = ArrayList<String>()
        var i = 0
        while (i < emoji.length) {
            val cp = emoji.codePointAt(i)
            if (keepVs16 || cp != VS16) names.add(Integer.toHexString(cp))
            i += Character.charCount(cp)
        }
        return TWEMOJI_URL_PREFIX + names.joinToString("-") + ".png"
    }

    /**
     * Returns the end of the emoji sequence starting at start, or start when none starts there.
     */
    private fun matchEmoji(text: String, start: Int): Int {
        val cp = text.codePointAt(start)
        var i = start + Character.charCount(cp)

        // keycap: [0-9#*] FE0F? 20E3
        if (cp == '#'.code || cp == '*'.code || cp in '0'.code..'9'.code) {
            var j = i
            if (codePointAt(text, j) == VS16) j++
            return if (codePointAt(text, j) == KEYCAP) j + 1 else start
        }

        // flag: a pair of regional indicators
        if (isRegionalIndicator(cp)) {
            val next = codePointAt(text, i)
            return if (isRegionalIndicator(next)) i + Character.charCount(next) else start
        }

        i = matchElementTail(text, cp, i)
        if (i == start) return start

        // ZWJ sequence: further pictographs joined by U+200D, each with its own FE0F and skin
        // tone, as in 👨‍👩‍👧 or 🏳️‍🌈
        while (codePointAt(text, i) == ZWJ) {
            val next = codePointAt(text, i + 1)
            if (next < 0 || !isPictographic(next)) break
            var j = i + 1 + Character.charCount(next)
            if (codePointAt(text, j) == VS16) j++
            val modifier = codePointAt(text, j)
            if (modifier in 0x1F3FB..0x1F3FF) j += Character.charCount(modifier)
            i = j
        }
        return i
    }

    /**
     * For the element cp that ends at i: the end of cp with its FE0F, skin tone and tag
     * characters, or the start of cp (i - its length) when cp is no emoji on its own.
     */
    private fun matchElementTail(text: String, cp: Int, i: Int): Int {
        var j = i
        val hasVs16 = codePointAt(text, j) == VS16
        if (!(isEmojiPresentation(cp) || (hasVs16 && isPictographic(cp)))) {
            return i - Character.charCount(cp)
        }
        if (hasVs16) j++
        val modifier = codePointAt(text, j)
        if (modifier in 0x1F3FB..0x1F3FF) j += Character.charCount(modifier)
        // tag sequence (subdivision flags): tags then the cancel tag
        if (codePointAt(text, j) in 0xE0020..0xE007E) {
            var k = j
            while (codePointAt(text, k) in 0xE0020..0xE007E) k += 2
            if (codePointAt(text, k) == TAG_END) j = k + 2
        }
        return j
    }

    private fun codePointAt(text: String, index: Int): Int =
        if (index < text.length) text.codePointAt(index) else -1

    private fun isRegionalIndicator(cp: Int) = cp in 0x1F1E6..0x1F1FF

    private fun inRanges(cp: Int, ranges: IntArray): Boolean {
        var k = 0
        while (k < ranges.size) {
            if (cp < ranges[k]) return false
            if (cp <= ranges[k + 1]) return true
            k += 2
        }
        return false
    }

    /** Shown as emoji without a variation selector (Unicode Emoji_Presentation). */
    private fun isEmojiPresentation(cp: Int) = inRanges(cp, EMOJI_PRESENTATION)

    /** Pictographs that are emoji when followed by U+FE0F or joined by a ZWJ (Extended_Pictographic). */
    private fun isPictographic(cp: Int) = inRanges(cp, PICTOGRAPHIC) || isEmojiPresentation(cp)

    // Sorted [first, last] pairs
    private val EMOJI_PRESENTATION = intArrayOf(
        0x231A, 0x231B, 0x23E9, 0x23EC, 0x23F0, 0x23F0, 0x23F3, 0x23F3, 0x25FD, 0x25FE,
        0x2614, 0x2615, 0x2648, 0x2653, 0x267F, 0x267F, 0x2693, 0x2693, 0x26A1, 0x26A1,
        0x26AA, 0x26AB, 0x26BD, 0x26BE, 0x26C4, 0x26C5, 0x26CE, 0x26CE, 0x26D4, 0x26D4,
        0x26EA, 0x26EA, 0x26F2, 0x26F3, 0x26F5, 0x26F5, 0x26FA, 0x26FA, 0x26FD, 0x26FD,
        0x2705, 0x2705, 0x270A, 0x270B, 0x2728, 0x2728, 0x274C, 0x274C, 0x274E, 0x274E,
        0x2753, 0x2755, 0x2757, 0x2757, 0x2795, 0x2797, 0x27B0, 0x27B0, 0x27BF, 0x27BF,
        0x2B1B, 0x2B1C, 0x2B50, 0x2B50, 0x2B55, 0x2B55,
        0x1F004, 0x1F004, 0x1F0CF, 0x1F0CF, 0x1F18E, 0x1F18E, 0x1F191, 0x1F19A,
        0x1F201, 0x1F201, 0x1F21A, 0x1F21A, 0x1F22F, 0x1F22F, 0x1F232, 0x1F236,
        0x1F238, 0x1F23A, 0x1F250, 0x1F251, 0x1F300, 0x1F320, 0x1F32D, 0x1F335,
        0x1F337, 0x1F37C, 0x1F37E, 0x1F393, 0x1F3A0, 0x1F3CA, 0x1F3CF, 0x1F3D3,
        0x1F3E0, 0x1F3F0, 0x1F3F4, 0x1F3F4, 0x1F3F8, 0x1F43E, 0x1F440, 0x1F440,
        0x1F442, 0x1F4FC, 0x1F4FF, 0x1F53D, 0x1F54B, 0x1F54E, 0x1F550, 0x1F567,
        0x1F57A, 0x1F57A, 0x1F595, 0x1F596, 0x1F5A4, 0x1F5A4, 0x1F5FB, 0x1F64F,
        0x1F680, 0x1F6C5, 0x1F6CC, 0x1F6CC, 0x1F6D0, 0x1F6D2, 0x1F6D5, 0x1F6D7,
        0x1F6DC, 0x1F6DF, 0x1F6EB, 0x1F6EC, 0x1F6F4, 0x1F6FC, 0x1F7E0, 0x1F7EB,
        0x1F7F0, 0x1F7F0, 0x1F90C, 0x1F93A, 0x1F93C, 0x1F945, 0x1F947, 0x1F9FF,
        0x1FA70, 0x1FA7C, 0x1FA80, 0x1FA89, 0x1FA8F, 0x1FAC6, 0x1FACE, 0x1FADC,
        0x1FADF, 0x1FAE9, 0x1FAF0, 0x1FAF8,
    )

    private val PICTOGRAPHIC = intArrayOf(
        0x00A9, 0x00A9, 0x00AE, 0x00AE, 0x203C, 0x203C, 0x2049, 0x2049, 0x2122, 0x2122,
        0x2139, 0x2139, 0x2194, 0x2199, 0x21A9, 0x21AA, 0x231A, 0x231B, 0x2328, 0x2328,
        0x2388, 0x2388, 0x23CF, 0x23CF, 0x23E9, 0x23F3, 0x23F8, 0x23FA, 0x24C2, 0x24C2,
        0x25AA, 0x25AB, 0x25B6, 0x25B6, 0x25C0, 0x25C0, 0x25FB, 0x25FE, 0x2600, 0x2605,
        0x2607, 0x2612, 0x2614, 0x2685, 0x2690, 0x2705, 0x2708, 0x2712, 0x2714, 0x2714,
        0x2716, 0x2716, 0x271D, 0x271D, 0x2721, 0x2721, 0x2728, 0x2728, 0x2733, 0x2734,
        0x2744, 0x2744, 0x2747, 0x2747, 0x274C, 0x274C, 0x274E, 0x274E, 0x2753, 0x2755,
        0x2757, 0x2757, 0x2763, 0x2767, 0x2795, 0x2797, 0x27A1, 0x27A1, 0x27B0, 0x27B0,
        0x27BF, 0x27BF, 0x2934, 0x2935, 0x2B05, 0x2B07, 0x2B1B, 0x2B1C, 0x2B50, 0x2B50,
        0x2B55, 0x2B55, 0x3030, 0x3030, 0x303D, 0x303D, 0x3297, 0x3297, 0x3299, 0x3299,
        0x1F000, 0x1F0FF, 0x1F10D, 0x1F10F, 0x1F12F, 0x1F12F, 0x1F16C, 0x1F171,
        0x1F17E, 0x1F17F, 0x1F18E, 0x1F18E, 0x1F191, 0x1F19A, 0x1F1AD, 0x1F1E5,
        0x1F201, 0x1F20F, 0x1F21A, 0x1F21A, 0x1F22F, 0x1F22F, 0x1F232, 0x1F23A,
        0x1F23C, 0x1F23F, 0x1F249, 0x1F3FA, 0x1F400, 0x1F53D, 0x1F546, 0x1F64F,
        0x1F680, 0x1F6FF, 0x1F774, 0x1F77F, 0x1F7D5, 0x1F7FF, 0x1F80C, 0x1F80F,
        0x1F848, 0x1F84F, 0x1F85A, 0x1F85F, 0x1F888, 0x1F88F, 0x1F8AE, 0x1F8FF,
        0x1F90C, 0x1F93A, 0x1F93C, 0x1F945, 0x1F947, 0x1FAFF, 0x1FC00, 0x1FFFD,
    )
}
