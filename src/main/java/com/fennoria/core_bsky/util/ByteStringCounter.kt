package com.fennoria.core_bsky.util

/**
 * Turns the UTF-8 byte offsets of Bluesky facets into indices of the (UTF-16) string. In
 * "é #tag" the tag spans bytes 3 to 7, which are string indices 2 to 6.
 */
class ByteStringCounter(private val text: String) {

    /**
     * The string index where the given byte offset falls. An offset past the text's end gives an
     * index past text.length by the bytes left over.
     */
    fun indexFromByte(byteOffset: Int): Int {
        var bytes = 0
        var index = 0
        while (index < text.length && bytes < byteOffset) {
            val codePoint = text.codePointAt(index)
            bytes += utf8Length(codePoint)
            index += Character.charCount(codePoint)
        }
        return index + (byteOffset - bytes).coerceAtLeast(0)
    }

    private fun utf8Length(codePoint: Int): Int {
        return when {
            codePoint < 0x80 -> 1
            codePoint < 0x800 -> 2
            codePoint < 0x10000 -> 3
            else -> 4
        }
    }
}
