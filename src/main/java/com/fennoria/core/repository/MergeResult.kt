package com.fennoria.core.repository

import com.fennoria.shared_core.util.UsedPagerType

/**
 * The outcome of merging one fetch into a tab's list: the range of the list that changed
 * (addedStartIndex..addedRangeEnd, indices in the merged list), how many rows were inserted, the
 * pager the fetch used, and the fetched items themselves.
 */
data class MergeResult<T>(
    val addedStartIndex: Int,
    val addedRangeEnd: Int,
    val insertedCount: Int,
    val usedPagerType: UsedPagerType,
    val statusList: List<T>,
) {
    /**
     * A fetch merged as a whole: every fetched item counts as inserted.
     */
    constructor(addedStartIndex: Int, addedRangeEnd: Int, usedPagerType: UsedPagerType, statusList: List<T>) :
        this(addedStartIndex, addedRangeEnd, statusList.size, usedPagerType, statusList)

    val insertStartIndex: Int
        get() = addedStartIndex

    val lastInsertedItemIndex: Int
        get() = addedRangeEnd

    /**
     * The items fetched, inserted or not.
     */
    val newTweets: List<T>
        get() = statusList

    /**
     * The number of items fetched, inserted or not.
     */
    val newTweetCount: Int
        get() = statusList.size
}
