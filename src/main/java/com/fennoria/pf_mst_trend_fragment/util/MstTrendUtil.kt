/*
 * Keeps the first tag of each exact name and drops later ones, preserving order; for names a, b, a
 * the result is a, b.
 */
package com.fennoria.pf_mst_trend_fragment.util

import mastodon4j.api.entity.Tag

object MstTrendUtil {
    fun removeDuplicatedTags(tags: List<Tag>): List<Tag> {
        val tagNameSet = mutableSetOf<String>()
        return tags.filter {
            if (tagNameSet.contains(it.name)) {
                false
            } else {
                tagNameSet.add(it.name)
                true
            }
        }
    }
}
