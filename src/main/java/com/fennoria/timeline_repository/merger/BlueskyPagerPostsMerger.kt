package com.fennoria.timeline_repository.merger

import com.fennoria.core.repository.MergeResult
import com.fennoria.core_bsky.BsStatusListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain_bsky.BsPager
import com.fennoria.domain_bsky.getKey
import jp.quasatro.util.MyLogger
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

/**
 * Merges one page of a Bluesky feed (timeline, list, feed, likes, search) into statusList, changing
 * that list in place.
 */
class BlueskyPagerPostsMerger(private val logger: MyLogger) {
    fun merge(
        statusList: MutableList<ListData>,
        cursor: String?,
        pager: BsPager,
        newList: List<FeedDefsFeedViewPost>,
    ): MergeResult<FeedDefsFeedViewPost> {
        return BlueskyMergerDelegate<FeedDefsFeedViewPost>(
            logger,
            statusList,
            ListData.Type.BS_STATUS,
            keyOf = { it.getKey() },
            toListData = { BsStatusListData(it) },
        ).merge(cursor, pager, newList)
    }
}
