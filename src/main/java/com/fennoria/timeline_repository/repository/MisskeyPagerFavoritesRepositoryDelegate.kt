/*
 * Fetches Misskey favorites for one pane on the IO dispatcher, sorts them newest first and merges
 * them into the pane's in-memory list with MisskeyPagerFavoritesMerger. The caller supplies the
 * API call as fetcher. It gets the Misskey instance built for the tab account and returns the
 * responses with their JSON dumps. The merge result is returned without waiting for the DB save,
 * which is launched in the caller's coroutineScope.
 */
package com.fennoria.timeline_repository.repository

import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.domain.PaneInfo
import com.fennoria.domain_fediverse.createdAtAsDate
import com.fennoria.mst_core.MkyUtil
import com.fennoria.shared_core.util.Misskey4jUtil
import com.fennoria.timeline_repository.merger.MergeResult
import com.fennoria.timeline_repository.merger.MisskeyPagerFavoritesMerger
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.api.response.i.IFavoritesResponse
import java.util.LinkedList

class MisskeyPagerFavoritesRepositoryDelegate(
    internal val logger: MyLogger
) {
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        pager: MkyPager,
        tabAccountIdWIN: AccountIdWIN,
        statusList: LinkedList<ListData>,
        coroutineScope: CoroutineScope,
        fetcher: suspend (Misskey) -> Pair<List<IFavoritesResponse>, List<JsonDumpDataByString>>,
    ): MergeResult<IFavoritesResponse> {
        // The block's last expression, result, becomes the return value, so the instance lookup,
        // API call and merge all run off the caller's thread.
        return withContext(Dispatchers.IO) {
            val mky = Misskey4jUtil.getMisskeyInstance(tabAccountIdWIN, logger)
            logger.dd("start")
            if (TkConfig.debugMode.value) {
                MkyUtil.dumpHttp2Info(logger, mky)
            }

            val start = System.currentTimeMillis()
            val (responseList, xjsonList) = fetcher(mky)
            logger.ddWithElapsedTime("api call end [${paneInfo.tabKey}][${responseList.size}] elapsed[{elapsed}ms]", start)

            if (TkConfig.debugMode.value) {
                MkyUtil.dumpHttp2Info(logger, mky)
            }

            // sort by createdAt (desc.)
            logger.dd("sort by createdAtAsDate (desc)")
            // Entries whose createdAt is null map to 0L and sort after every dated one, so times
            // 300, null and 500 become 500, 300, null.
            val sortedList = responseList.sortedByDescending { it.createdAtAsDate?.time ?: 0L }

            // merge
            val result = MisskeyPagerFavoritesMerger(logger).merge(statusList, pager, sortedList, paneInfo)

            // DB保存
            coroutineScope.launch(Dispatchers.Default) {
                // Nothing is saved without a tabKey, because MisskeyRepository is keyed by it.
                if (paneInfo.tabKey != null) {
                    @Suppress("UNCHECKED_CAST")
                    val repos = MisskeyRepository(paneInfo.tabKey!!, tabAccountIdWIN, logger)
                    // The save gets the unsorted responseList and the same statusList that the
                    // merge was given.
                    repos.saveMergedFavoriteData(
                        responseList as List<IFavoritesResponse>,
                        statusList,
                        xjsonList
                    )
                }
            }

            logger.dd("done")
            // This lets other coroutines, such as the save just launched, run. It does not wait
            // for the save to finish.
            yield()

            result
        }
    }
}
