package com.fennoria.core_bsky

import work.socialhub.kbsky.model.app.bsky.richtext.RichtextFacet

object BsFacetUtil {

    /**
     * The text with each link facet's shown text (shortened when posted, e.g. "example.com/very/lo...")
     * replaced by the link's full URI. Mentions, tags and the rest of the text stay as written.
     * Facet ranges are UTF-8 byte offsets; a range that is out of the text or overlaps an earlier
     * link is left as it is.
     */
    fun expandFacets(text: String, facets: List<RichtextFacet>?): String {
        if (facets.isNullOrEmpty()) return text

        val links = facets.mapNotNull { facet ->
            val start = facet.index?.byteStart ?: return@mapNotNull null
            val end = facet.index?.byteEnd ?: return@mapNotNull null
            val uri = facet.features?.firstNotNullOfOrNull { it.asLink?.uri } ?: return@mapNotNull null
            Triple(start, end, uri)
        }.sortedBy { it.first }

        val bytes = text.encodeToByteArray()
        val sb = StringBuilder()
        var pos = 0
        for ((start, end, uri) in links) {
            if (start < pos || end < start || end > bytes.size) continue
            sb.append(bytes.decodeToString(pos, start))
            sb.append(uri)
            pos = end
        }
        sb.append(bytes.decodeToString(pos, bytes.size))
        return sb.toString()
    }
}
