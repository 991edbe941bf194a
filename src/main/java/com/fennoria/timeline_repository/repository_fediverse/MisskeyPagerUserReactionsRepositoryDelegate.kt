/*
 * Fetches a user's note reactions from Misskey through a fetcher supplied by the caller, sorts
 * them newest first and merges them into the pane's status list with
 * MisskeyPagerUserReactionsMerger. Everything runs on Dispatchers.Default. Merge time is recorded
 * on the LastRequestDelegate. When the pane has a tab key, the results and JSON dumps are saved
 * through MisskeyRepository, scheduled with the given scope.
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
import com.fennoria.timeline_repository.merger.MisskeyPagerUserReactionsMerger
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.api.response.notes.UsersReactionsResponse
import java.util.LinkedList

class MisskeyPagerUserReactionsRepositoryDelegate(private val logger: MyLogger) {
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        pager: MkyPager,
        tabAccountIdWIN: AccountIdWIN,
        statusList: LinkedList<ListData>,
        coroutineScope: CoroutineScope,
        lastRequestDelegate: LastRequestDelegate,
        fetcher: suspend (Misskey) -> Pair<List<UsersReactionsResponse>, List<JsonDumpDataByString>?>,
    ): MergeResult<UsersReactionsResponse> =
        withContext(Dispatchers.Default) {
            val misskey = Misskey4jUtil.getMisskeyInstance(tabAccountIdWIN, logger)
            logger.dd { "start" }
            if (TkConfig.debugMode) {
                MkyUtil.dumpHttp2Info(logger, misskey)
            }

            // fetch
            val elapsedForApiCall = System.currentTimeMillis()
            // The fetcher gets the account's Misskey client and returns the reactions plus
            // optional raw JSON dumps used later for saving.
            val (result, jsonDumpList) = fetcher(misskey)
            logger.ddWithElapsedTime("api call end [${paneInfo.tabKey}][${result.size}] elapsed[{elapsed}ms]", elapsedForApiCall)
            if (TkConfig.debugMode) {
                MkyUtil.dumpHttp2Info(logger, misskey)
            }

            // This timer starts before sorting, so the recorded merge time covers both the sort
            // and the merge.
            val startTimeForMerge = System.currentTimeMillis()

            logger.dd { "sort by createdAtAsDate (desc)" }
            // Reactions without a creation date sort as time 0, so they fall to the end of the
            // list.
            val sortedResultList = result.sortedByDescending { it.createdAtAsDate?.time ?: 0L }

            val mergeResult = MisskeyPagerUserReactionsMerger(logger).merge(statusList, pager, sortedResultList, paneInfo)

            // マージ時間を記録
            lastRequestDelegate.elapsedTimeOfMerge = System.currentTimeMillis() - startTimeForMerge

            // The save receives the unsorted result rather than sortedResultList. It is skipped
            // entirely for panes without a tab key.
            if (paneInfo.tabKey != null) {
                RepositoryUtil.runWhenAutoUpdateModeOrLaunch(coroutineScope, lastRequestDelegate.autoUpdateMode) {
                    MisskeyRepository(paneInfo.tabKey!!, tabAccountIdWIN, logger, lastRequestDelegate)
                        .saveMergedUserReactionData(result, statusList, jsonDumpList)
                }
            }
            logger.dd { "done" }
            // Suspends briefly so cancellation is observed before the merge result is returned.
            yield()
            mergeResult
        }
}
