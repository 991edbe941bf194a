/*
 * Runs one paged favorites fetch on the IO dispatcher and merges the result into the pane's
 * current list. It gets a Misskey client for the tab account and calls the caller-supplied
 * fetcher, which returns the favorites together with their JSON dumps. The favorites are sorted
 * newest first and merged by MisskeyPagerFavoritesMerger, and the merge time is stored on
 * lastRequestDelegate. The same favorites, current list and dumps are then handed to
 * MisskeyRepository for saving through RepositoryUtil.runWhenAutoUpdateModeOrLaunch, which gets
 * the scope and auto-update mode.
 */
package com.fennoria.timeline_repository.repository_fediverse

import com.fennoria.core.repository.MergeResult
import com.fennoria.core_fediverse.MkyUtil
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.domain_fediverse.createdAtAsDate
import com.fennoria.shared_api.LastRequestDelegate
import com.fennoria.shared_core.util.RepositoryUtil
import com.fennoria.timeline_repository.merger.MisskeyPagerFavoritesMerger
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.api.response.i.IFavoritesResponse
import java.util.LinkedList

internal class MisskeyPagerFavoritesRepositoryDelegate(private val logger: MyLogger) {

    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        pager: MkyPager,
        tabAccountIdWIN: AccountIdWIN,
        statusList: LinkedList<ListData>,
        coroutineScope: CoroutineScope,
        lastRequestDelegate: LastRequestDelegate,
        fetcher: suspend (Misskey) -> Pair<List<IFavoritesResponse>, List<JsonDumpDataByString>>
    ): MergeResult<IFavoritesResponse> {
        // The client lookup, network call and merge all run on the IO dispatcher, and the block's
        // last value, mergeResult, becomes the return value.
        return withContext(Dispatchers.IO) {
            val misskey = Misskey4jUtil.getMisskeyInstance(tabAccountIdWIN, logger)
            logger.dd { "start" }
            if (TkConfig.debugMode) {
                // HTTP/2の情報をダンプ
                MkyUtil.dumpHttp2Info(logger, misskey)
            }
            // t1 marks the start of the API call so the next log line can report its elapsed time.
            val t1 = System.currentTimeMillis()

            // お気に入りを取得
            val (result, jsonDumpList) = fetcher(misskey)

            logger.ddWithElapsedTime("api call end [${paneInfo.tabKey}][${result.size}] elapsed[{elapsed}ms]", t1)
            if (TkConfig.debugMode) {
                // HTTP/2の情報をダンプ
                MkyUtil.dumpHttp2Info(logger, misskey)
            }

            val t2 = System.currentTimeMillis()
            val mergeResult = run {
                logger.dd { "sort by createdAtAsDate (desc)" }
                // A missing createdAt counts as 0, so such items sort last. For example, times
                // 300, null, 500 become 500, 300, null.
                val sortedStatusList = result.sortedByDescending { it.createdAtAsDate?.time ?: 0 }
                MisskeyPagerFavoritesMerger(logger).merge(statusList, pager, sortedStatusList, paneInfo)
            }
            // Only the sort and merge are timed here, starting at t2, so API time is excluded.
            lastRequestDelegate.elapsedTimeOfMerge = System.currentTimeMillis() - t2

            // DBへの保存
            RepositoryUtil.runWhenAutoUpdateModeOrLaunch(coroutineScope, lastRequestDelegate.autoUpdateMode) {
                // When the pane has no tabKey, nothing is saved, but the merge result is still
                // returned.
                if (paneInfo.tabKey != null) {
                    MisskeyRepository(paneInfo.tabKey!!, tabAccountIdWIN, logger, lastRequestDelegate).saveMergedFavoriteData(
                        result,
                        statusList,
                        jsonDumpList
                    )
                }
            }
            logger.dd { "done" }

            // yield gives other coroutines a turn and throws if this coroutine was cancelled
            // before the result is returned.
            yield()

            mergeResult
        }
    }
}
