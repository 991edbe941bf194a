package com.fennoria.core_fediverse.util

import com.twitter.Extractor

/**
 * Counts a toot as a Mastodon server limits it: in characters (code points) of the body and the
 * content warning together, where every URL counts as 23 characters whatever its length and a
 * mention of a remote user (@user@domain) counts only its "@user" part.
 */
class MstTextCounter {

    fun countTootLength(text: String, spoilerText: String): Int {
        return countText(text) + spoilerText.codePointCount(0, spoilerText.length)
    }

    private fun countText(text: String): Int {
        val sb = StringBuilder()
        var last = 0
        // Only links with a scheme count as links, as the server finds them.
        val extractor = Extractor().apply { isExtractURLWithoutProtocol = false }
        for (url in extractor.extractURLsWithIndices(text)) {
            sb.append(text, last, url.start)
            sb.append("x".repeat(URL_PLACEHOLDER_LENGTH))
            last = url.end
        }
        sb.append(text, last, text.length)

        val counted = MENTION_REGEX.replace(sb) { "@" + it.groupValues[1] }
        return counted.codePointCount(0, counted.length)
    }

    companion object {
        private const val URL_PLACEHOLDER_LENGTH = 23

        private val MENTION_REGEX = Regex("(?<=^|[^/\\w])@(\\w+)@[\\w.\\-]+\\w", RegexOption.IGNORE_CASE)
    }
}
