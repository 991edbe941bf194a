package com.fennoria.shared_core.util

object TextCountUtil {
    /**
     * A text whose plain length is the weighted length of Twitter's counting: characters of the
     * light ranges (Latin and common punctuation) stay, every other character becomes "XX"
     * (weight 2), so URLs keep their form for the shortened-URL rule.
     */
    fun convertToFake2XText(text: String): String {
        val sb = StringBuilder(text.length * 2)
        var i = 0
        while (i < text.length) {
            val codePoint = text.codePointAt(i)
            if (isLightWeight(codePoint)) {
                sb.appendCodePoint(codePoint)
            } else {
                sb.append("XX")
            }
            i += Character.charCount(codePoint)
        }
        return sb.toString()
    }

    private fun isLightWeight(codePoint: Int): Boolean {
        return codePoint in 0..4351 ||
                codePoint in 8192..8205 ||
                codePoint in 8208..8223 ||
                codePoint in 8242..8247
    }
}
