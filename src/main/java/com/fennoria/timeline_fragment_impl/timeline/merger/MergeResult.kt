/*
 * Holds one merge's outcome: where inserted rows start and end, the pager type used, and the count
 * of fetched statuses.
 */
package com.fennoria.timeline_fragment_impl.timeline.merger

import com.fennoria.shared_core.util.UsedPagerType

data class MergeResult (
        val insertStartIndex: Int,
        val lastInsertedItemIndex: Int,
        val usedPagerType: UsedPagerType,
        val newTweetCount: Int,
)
