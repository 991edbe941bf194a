/*
 * Removes repeated tags by name, keeping the first occurrence of each in the original order; names
 * [a, b, a] give [a, b].
 */
package com.fennoria.pf_fediverse.mst_trend.util

import mastodon4j.api.entity.Tag

object MstTrendUtil {
    fun removeDuplicatedTags(tags: List<Tag>): List<Tag> {
        val tagSet = LinkedHashSet<String>()
        return tags.filter {
            if (tagSet.contains(it.name)) {
                false
            } else {
                tagSet.add(it.name)
                true
            }
        }
    }
}
