/*
 * Merges a page of Misskey favorites into a timeline list through MergerDelegate. merge finds the
 * pager that triggered the fetch, chooses the merge type while that pager is still in the list,
 * and registers id conversions for existing favorites and the fetched ids. It then hands
 * MergerDelegate an adapter that converts between Misskey string ids and Long ids and builds
 * follow-up pagers.
 */
package com.fennoria.timeline_repository.merger

import com.fennoria.core.repository.MergeResult
import com.fennoria.db_api.listdata.MkyFavoriteListData
import com.fennoria.db_api.listdata.MkyPagerListData
import com.fennoria.core_fediverse.util.getGuessPagerType
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneInfo
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.shared_core.util.UsedPagerType
import jp.quasatro.util.MyLogger
import misskey4j.api.response.i.IFavoritesResponse
import java.util.LinkedList

class MisskeyPagerFavoritesMerger(private val logger: MyLogger) {

    fun merge(
        statusList: LinkedList<ListData>,
        pager: MkyPager,
        newList: List<IFavoritesResponse>,
        paneInfo: PaneInfo
    ): MergeResult<IFavoritesResponse> {
        // MergerDelegate 作るのに必要な情報を組み立てる
        val resultIds = newList.map { it.id }
        val mergerDelegate = MergerDelegate<IFavoritesResponse>(logger, statusList, ListData.Type.MKY_FAVORITE)

        // PagerType を取得する
        val requestPagerIndex = statusList.indexOfFirst { it is MkyPagerListData && it.pager == pager }
        val usedPagerType = mergerDelegate.toUsedPagerType(pager.getGuessPagerType(), requestPagerIndex)

        val delegate = MisskeyMergerDelegate(logger)

        delegate.collectIdConversionMaps(statusList, resultIds) {
            it is MkyFavoriteListData
        }

        // mergerDelegate を使ってマージする
        return mergerDelegate.mergeTweets(usedPagerType, newList, requestPagerIndex, object : PagerWrapper<IFavoritesResponse> {
            override fun getIdFromStatus(status: IFavoritesResponse): Long {
                // Falls back to converting directly when the id was not registered.
                return delegate.misskeyIdToLongIdMap[status.id] ?: delegate.misskeyIdConverter.misskeyIdToLongId(status.id)
            }

            override fun getIdFromStatusListData(listData: ListData): Long {
                val misskeyId = listData.id
                // Throws when the entry's id was not registered, which is why
                // collectIdConversionMaps runs before mergeTweets.
                return delegate.misskeyIdToLongIdMap[misskeyId] ?: error("id が見つからない")
            }

            override fun toRealListData(status: IFavoritesResponse): ListData {
                return MkyFavoriteListData(status)
            }

            override fun makePagerIdForLog(pagerListData: ListData): String {
                return "untilId[${(pagerListData as MkyPagerListData).pager.untilId}]"
            }

            override fun makePager(lastItemId: Long): ListData? {
                // Passes the request pager so its limit carries over to the next page.
                return delegate.makeMkyPager(lastItemId, pager)
            }
        })
    }
}
