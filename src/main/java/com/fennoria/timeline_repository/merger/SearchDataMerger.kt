/*
 * Merges a page of search results into the shared timeline list `statusList`, which is passed in
 * and mutated. The page's position is found by locating the `QueryListData` whose query equals the
 * fetched query, and `MergerDelegate` turns that index and the query's guessed pager type into a
 * `UsedPagerType`. For an initial or following fetch, statuses older than the current top status
 * are dropped first. The page then goes to `mergeTweets` with a `PagerWrapper` that wraps the next
 * page's query in a `QueryListData`. After merging, an official-app button may be appended at the
 * end of the list.
 */
package com.fennoria.timeline_repository.merger

import com.fennoria.core.repository.MergeResult
import com.fennoria.core_tw.listdata.QueryListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.util.getGuessPagerType
import com.fennoria.db_api.listdata.FunctionButtonListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.shared_core.util.UsedPagerType
import jp.quasatro.util.MyLogger
import twitter4j.Query
import twitter4j.Status
import java.util.LinkedList

class SearchDataMerger(private val logger: MyLogger) {
    // 先頭のステータス以降のもののみ含まれるようにフィルタ
    private fun filterOldTweets(statusList: LinkedList<ListData>, newList: List<Status>): List<Status> {
        // 先頭のステータス
        val topStatus = statusList.firstOrNull { it.type == ListData.Type.TW_STATUS } ?: return newList

        // If `statusList` holds no `TW_STATUS` entry, the early return above hands back `newList`
        // untouched, so nothing is filtered on an empty or pager-only list.
        val originalCount = newList.size
        val filtered = ArrayList<Status>()
        for (status in newList) {
            // A status whose id equals the top id is kept. For example, with top id 100 and
            // fetched ids 120, 100 and 90, only 90 is dropped.
            if (status.id < topStatus.idAsLong) {
                logger.dd { "先頭のツイートより古いので削除する[${status.id}][${status.text}]" }
            } else {
                filtered.add(status)
            }
        }
        // `removed` feeds only the debug log.
        val removed = originalCount - filtered.size
        logger.dd { "削除結果: ${filtered.size}, removed[${removed}]" }

        return filtered
    }

    fun merge(
        statusList: LinkedList<ListData>,
        query: Query,
        newList: List<Status>,
        nextQuery: Query?,
    ): MergeResult<Status> {
        val delegate = MergerDelegate<Status>(logger, statusList, ListData.Type.TW_STATUS)

        // 追加が発生している位置を取得(次のページのクエリからnext_maxを取得する)
        val index = statusList.indexOfFirst { it is QueryListData && it.query == query }

        // マージ
        val usedPagerType = delegate.toUsedPagerType(query.getGuessPagerType(), index)
        // Only `InitialOrFollowing` results are filtered against the current top status;
        // `Previous` and `Gap` pages pass through unchanged.
        val targetList = if (usedPagerType == UsedPagerType.InitialOrFollowing) {
            // 初回の場合の追加判定
            filterOldTweets(statusList, newList)
        } else {
            newList
        }
        val result = delegate.mergeTweets(
            usedPagerType,
            targetList,
            index,
            object : PagerWrapper<Status> {
                override fun getIdFromStatusListData(listData: ListData): Long {
                    return listData.idAsLong
                }

                override fun makePager(id: Long): ListData? {
                    // The `id` argument is ignored, and a null `nextQuery` returns null, meaning
                    // there is no next-page pager to place.
                    return nextQuery?.let { QueryListData(query = nextQuery) }
                }

                override fun makePagerIdForLog(pagerListData: ListData): String {
                    // The cast holds only for pagers built by `makePager` above, which always
                    // produces a `QueryListData`.
                    return "query[${(pagerListData as QueryListData).query}]"
                }

                override fun getIdFromStatus(status: Status): Long {
                    return status.id
                }

                override fun toRealListData(it: Status): ListData {
                    return StatusListData(it)
                }
            }
        )

        // 前後処理
        when (usedPagerType) {
            UsedPagerType.Previous -> {
                // The button is added only when no further page exists, so it ends up once, at the
                // very end, after the last older page.
                if (nextQuery == null) {
                    // オフアプ表示は最後に1個だけ
                    statusList.add(FunctionButtonListData(FunctionButtonListData.FunctionButtonType.OPEN_OFFICIAL_APP))
                }
            }
            UsedPagerType.Gap -> {
                // nop
            }
            UsedPagerType.InitialOrFollowing -> {
                // 前回の取得結果が0件の場合(先頭追加無し＆gap追加無し) かつ
                // 今回の取得結果が0件の場合(オフアプ無し)
                // だと何もMergeしていないのでマージ対象リストが空のまま。
                // このときはオフアプボタンを追加する
                if (nextQuery == null && statusList.isEmpty()) {
                    statusList.add(FunctionButtonListData(FunctionButtonListData.FunctionButtonType.OPEN_OFFICIAL_APP))
                }
            }
        }

        return result
    }
}
