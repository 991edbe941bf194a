/*
 * Merges a page of token-paginated tweets into the passed `statusList` through `MergerDelegate`. A
 * null `token` means the newest page: the index is -1 and the guessed pager type is
 * `InitialOrFollowing`. Otherwise it finds the `TokenPagingListData` whose `nextToken` equals the
 * token and passes `PreviousOrGap`, leaving the delegate to resolve the final `UsedPagerType` from
 * that index.
 */
package com.fennoria.timeline_repository.merger

import com.fennoria.core.repository.MergeResult
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.listdata.TokenPagingListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.shared_core.util.PagerType
import jp.quasatro.util.MyLogger
import twitter4j.PaginationToken
import twitter4j.Status
import java.util.LinkedList

class TokenPagingTweetsMerger(private val logger: MyLogger) {
    fun merge(
        statusList: LinkedList<ListData>,
        token: PaginationToken?,
        newList: List<Status>,
        nextToken: PaginationToken?,
    ): MergeResult<Status> {
        val delegate = MergerDelegate<Status>(logger, statusList, ListData.Type.TW_STATUS)

        // 追加が発生している位置を取得(次のページのクエリからnext_maxを取得する)
        val index = if (token == null) {
            // 最新TLの場合は先頭に追加する
            -1
        } else {
            // If no pager matches the token, `indexOfFirst` yields -1, the same value used for the
            // newest page.
            statusList.indexOfFirst {
                it is TokenPagingListData && it.nextToken == token
            }
        }

        return delegate.mergeTweets(
            delegate.toUsedPagerType(
                if (token == null) PagerType.InitialOrFollowing else PagerType.PreviousOrGap,
                index
            ),
            newList,
            index,
            object : PagerWrapper<Status> {
                override fun getIdFromStatusListData(listData: ListData): Long {
                    return listData.idAsLong
                }

                override fun makePager(id: Long): ListData? {
                    // The pager stores the token for the following request together with the id
                    // the delegate passes in; a null `nextToken` produces no pager.
                    return nextToken?.let { TokenPagingListData(nextToken, id) }
                }

                override fun makePagerIdForLog(pagerListData: ListData): String {
                    return "nextToken[${(pagerListData as TokenPagingListData).nextToken}]"
                }

                override fun getIdFromStatus(status: Status): Long {
                    return status.id
                }

                override fun toRealListData(it: Status): ListData {
                    return StatusListData(it)
                }
            }
        )
    }
}
