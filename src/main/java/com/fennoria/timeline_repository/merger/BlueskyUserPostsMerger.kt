package com.fennoria.timeline_repository.merger

import com.fennoria.core.repository.MergeResult
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain_bsky.BsPager
import jp.quasatro.util.MyLogger
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

/**
 * BlueskyPagerPostsMerger for a user's posts, whose latest page starts with the pinned post (if
 * any): the pinned rows of the list are dropped before a latest page is merged, so only the
 * current pin stays on top.
 */
class BlueskyUserPostsMerger(private val logger: MyLogger) {
    fun merge(
        statusList: MutableList<ListData>,
        cursor: String?,
        pager: BsPager,
        newList: List<FeedDefsFeedViewPost>,
    ): MergeResult<FeedDefsFeedViewPost> {
        if (pager.cursor == null) {
            val removed = statusList.removeAll { it.type == ListData.Type.BS_STATUS && it.pinnedTweet }
            logger.dd { "latest page: removed pinned rows[$removed]" }
        }
        return BlueskyPagerPostsMerger(logger).merge(statusList, cursor, pager, newList)
    }
}
