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
import java.util.LinkedList

/**
 * Merges one max_id-paged (v1.1) response into statusList, changing that list in place.
 */
class ClassicPagingTweetsMerger(private val logger: MyLogger) {
    fun merge(
        statusList: LinkedList<ListData>,
        paging: Paging?,
        newList: List<Status>,
    ): MergeResult<Status> {
        val delegate = MergerDelegate<Status>(logger, statusList, ListData.Type.TW_STATUS)

        // The pager row that requested this page, or -1 when there is none, as on a first load.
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

                override fun makePager(id: Long): ListData {
                    // Asks for one row more than the request, or the server default when no count was set.
                    // The tweet at maxId comes back again
                    // and is dropped as a duplicate, since it is already in the list by then.
                    val count = paging?.count ?: -1
                    val nextPaging = if (count > 0) Paging(1, count + 1) else Paging(1)
                    nextPaging.maxId = id
                    return PagingListData(nextPaging)
                }

                override fun makePagerIdForLog(pagerListData: ListData): String {
                    return "maxId[${(pagerListData as PagingListData).paging.maxId}]"
                }
            }
        )
    }
}
