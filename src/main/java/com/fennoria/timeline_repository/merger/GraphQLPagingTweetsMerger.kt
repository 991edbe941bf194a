package com.fennoria.timeline_repository.merger

import com.fennoria.core.repository.MergeResult
import com.fennoria.core_tw.listdata.PagingListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.util.getGuessPagerType
import com.fennoria.db_api.listdata.ListData
import com.fennoria.shared_core.util.PagerType
import jp.quasatro.util.MyLogger
import twitter4j.Paging
import twitter4j.Status
import twitter4j.cursor
import java.util.LinkedList

/**
 * Merges one cursor-paged GraphQL response into statusList, changing that list in place. The pager
 * rows are Paging rows that carry the response's Bottom cursor.
 */
class GraphQLPagingTweetsMerger(private val logger: MyLogger) {
    fun merge(
        statusList: LinkedList<ListData>,
        paging: Paging?,
        newList: List<Status>,
        nextCursor: String?,
    ): MergeResult<Status> {
        val delegate = MergerDelegate<Status>(logger, statusList, ListData.Type.TW_STATUS)

        // The pager row that requested this page, or -1 for the latest page.
        val index = if (paging == null) -1 else statusList.indexOfFirst { it is PagingListData && it.paging == paging }

        return delegate.mergeTweets(
            delegate.toUsedPagerType(paging?.getGuessPagerType() ?: PagerType.InitialOrFollowing, index),
            newList,
            index,
            object : PagerWrapper<Status> {
                override fun getIdFromStatus(status: Status): Long {
                    return status.id
                }

                override fun getIdFromStatusListData(listData: ListData): Long {
                    return listData.idAsLong
                }

                override fun toRealListData(status: Status): ListData {
                    return StatusListData(status)
                }

                override fun makePager(id: Long): ListData? {
                    // Without a Bottom cursor there is nothing more to load, so no pager row. The
                    // maxId places the row below the given tweet; the cursor is what is sent.
                    val cursor = nextCursor ?: return null
                    val nextPaging = Paging()
                    if (paging != null && paging.count > 0) {
                        nextPaging.count = paging.count
                    }
                    nextPaging.maxId = id
                    nextPaging.cursor = cursor
                    return PagingListData(nextPaging)
                }

                override fun makePagerIdForLog(pagerListData: ListData): String {
                    return "cursor[${(pagerListData as PagingListData).paging.cursor}]"
                }
            }
        )
    }
}
