package com.fennoria.timeline_repository.merger

import com.fennoria.core.repository.MergeResult
import com.fennoria.core_tw.listdata.ModernPagingListData
import com.fennoria.core_tw.listdata.TweetListData
import com.fennoria.core_tw.util.getGuessPagerType
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ModernPager
import jp.quasatro.util.MyLogger
import com.fennoria.domain.TweetWrap
import java.util.LinkedList

/**
 * ModernPagingTweetsMerger for v2 tweets (TweetWrap rows): the pager row is matched by ModernPager
 * equality and the next page is asked for by untilId.
 */
class ModernPagingTweetsMerger2(private val logger: MyLogger) {
    fun merge(
        statusList: LinkedList<ListData>,
        pager: ModernPager,
        newList: List<TweetWrap>,
    ): MergeResult<TweetWrap> {
        val delegate = MergerDelegate<TweetWrap>(logger, statusList, ListData.Type.TW_TWEET)

        val index = statusList.indexOfFirst { it is ModernPagingListData && it.pager == pager }

        return delegate.mergeTweets(
            delegate.toUsedPagerType(pager.getGuessPagerType(), index),
            newList,
            index,
            object : PagerWrapper<TweetWrap> {
                override fun getIdFromStatus(status: TweetWrap): Long {
                    return status.tweet.id
                }

                override fun getIdFromStatusListData(listData: ListData): Long {
                    return listData.idAsLong
                }

                override fun toRealListData(status: TweetWrap): ListData {
                    return TweetListData(status)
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
