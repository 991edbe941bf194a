package com.fennoria.timeline_repository.merger

import com.fennoria.core.repository.MergeResult
import com.fennoria.core_tw.listdata.ModernPagingListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.util.getGuessPagerType
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ModernPager
import jp.quasatro.util.MyLogger
import twitter4j.Status
import java.util.LinkedList

/**
 * Same flow as the classic merger, but the pager row is matched by ModernPager equality and the
 * next page is asked for by untilId.
 */
class ModernPagingTweetsMerger(private val logger: MyLogger) {
    fun merge(
        statusList: LinkedList<ListData>,
        pager: ModernPager,
        newList: List<Status>,
    ): MergeResult<Status> {
        val delegate = MergerDelegate<Status>(logger, statusList, ListData.Type.TW_STATUS)

        val index = statusList.indexOfFirst { it is ModernPagingListData && it.pager == pager }

        return delegate.mergeTweets(
            delegate.toUsedPagerType(pager.getGuessPagerType(), index),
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
                    // Requests as many results as the current pager; the id passed in is the
                    // tweet this pager will follow.
                    return ModernPagingListData(ModernPager(pager.maxResults, untilId = id))
                }

                override fun makePagerIdForLog(pagerListData: ListData): String {
                    return "untilId[${(pagerListData as ModernPagingListData).pager.untilId}]"
                }
            }
        )
    }
}
