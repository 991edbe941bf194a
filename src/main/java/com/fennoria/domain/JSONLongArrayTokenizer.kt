/*
 * Reads non-negative integers one at a time from text like "[3,0,2]". init places the cursor after
 * the opening bracket, and each nextLong call reads digits up to the next comma or bracket. It
 * returns -1 at the end. Any other character, including spaces or a minus sign, throws
 * IllegalStateException.
 */
package com.fennoria.domain

class JSONLongArrayTokenizer(
    jsonText: String
) {
    private val jsonText: String
    private var pos: Int = 0

    /**
     * Consumes the delimiter too, so the next call starts on the following element; with "[3,0]"
     * the first call returns "3" and leaves pos on '0'.
     */
    private fun readLiteral(): String {
        val sb = StringBuilder()
        while (pos < jsonText.length) {
            when (val c = jsonText[pos]) {
                ',', ']' -> {
                    ++pos
                    break
                }
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' -> {
                    sb.append(c)
                    ++pos
                }
                else -> throw IllegalStateException(
                    "String has illegal character: pos[" + pos + "]" +
                            "[" + jsonText + "]"
                )
            }
        }
        return sb.toString()
    }

    private fun readLong(s: String): Long {
        // A digit run too large for a Long makes valueOf throw NumberFormatException.
        return java.lang.Long.valueOf(s, 10)
    }

    fun nextLong(): Long {
        // closed [] at end
        var n: Long = -1
        if (pos >= jsonText.length) return n
        when (jsonText[pos]) {
            ']' -> {
                // Jumping to the end makes every later call return -1 as well.
                pos = jsonText.length
            }
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' -> {
                n = readLong(readLiteral())
            }
            else -> throw IllegalStateException(
                "String has illegal character: pos[" + pos + "]" +
                        "[" + jsonText + "]"
            )
        }
        return n
    }

    init {
        this.jsonText = jsonText
        // Empty text, or text without a leading '[', puts pos at the end, so the first nextLong
        // returns -1.
        pos = if (this.jsonText.isNotEmpty() && this.jsonText[pos] == '[') {
            1
        } else {
            this.jsonText.length
        }
    }
}
