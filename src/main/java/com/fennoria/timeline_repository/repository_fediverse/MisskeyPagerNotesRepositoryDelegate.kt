/*
 * Fetches one page of Misskey notes through a caller-supplied fetcher, merges them into the pane's
 * shared statusList and schedules saving. fetchAsync runs entirely on the IO dispatcher. It builds
 * a client for the account, calls the fetcher, sorts the notes newest first and merges them with
 * MisskeyPagerNotesMerger. It then records the merge time on lastRequestDelegate and hands the
 * notes to MisskeyRepository when the pane has a tab key.
 */
package com.fennoria.timeline_repository.repository_fediverse

import android.content.Context
import com.fennoria.core.repository.MergeResult
import com.fennoria.core_fediverse.MkyUtil
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.domain_fediverse.getCreatedAtAsDate
import com.fennoria.shared_api.LastRequestDelegate
import com.fennoria.shared_core.util.RepositoryUtil
import com.fennoria.timeline_repository.merger.MisskeyPagerNotesMerger
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.entity.Note
import java.util.LinkedList

class MisskeyPagerNotesRepositoryDelegate(
    private val logger: MyLogger
) {
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        pagerType: MkyPager,
        accountId: AccountIdWIN,
        statusList: LinkedList<ListData>,
        coroutineScope: CoroutineScope,
        lastRequestDelegate: LastRequestDelegate,
        context: Context,
        fetcher: suspend (Misskey) -> Pair<List<Note>, List<JsonDumpDataByString>>,
    ): MergeResult<Note> {
        return withContext(Dispatchers.IO) {

            val misskey = Misskey4jUtil.getMisskeyInstance(accountId, logger)

            logger.dd { "start" }

            if (TkConfig.debugMode) {
                // In debug mode, the HTTP/2 info is dumped both before and after the fetch so the
                // two states can be compared.
                MkyUtil.dumpHttp2Info(logger, misskey)
            }

            val startTime = System.currentTimeMillis()

            // get data
            val (statuses, jsonList) = fetcher(misskey)

            logger.ddWithElapsedTime("api call end [${paneInfo.tabKey}][${statuses.size}] elapsed[{elapsed}ms]", startTime)

            if (TkConfig.debugMode) {
                MkyUtil.dumpHttp2Info(logger, misskey)
            }

            val originalMergeStartTime = System.currentTimeMillis()
            logger.dd { "sort by createdAtAsDate (desc)" }
            // A note whose creation date is null gets 0 and sorts to the end. The sort is stable,
            // so equal timestamps keep the fetcher's order.
            val statusesSorted = statuses.sortedByDescending { it.getCreatedAtAsDate()?.time ?: 0L }

            // Only the merger gets the sorted copy; the save below is given the unsorted statuses.
            val mergeResult = MisskeyPagerNotesMerger(logger).merge(statusList, pagerType, statusesSorted, paneInfo, context)
            logger.dd {
                "mergeResult: " +
                        "usedPagerType[${mergeResult.usedPagerType}], " +
                        "insertStartIndex[${mergeResult.insertStartIndex}], " +
                        "lastInsertedItemIndex[${mergeResult.lastInsertedItemIndex}], " +
                        "newTweetCount[${mergeResult.newTweetCount}], " +
                        "insertedCount[${mergeResult.insertedCount}]"
            }
            // This measures the sort and merge only, not the API call. For example, a start at
            // 1000 ms and an end at 1040 ms stores 40.
            val elapsedTimeOfMerge = System.currentTimeMillis() - originalMergeStartTime
            lastRequestDelegate.elapsedTimeOfMerge = elapsedTimeOfMerge

            // The scope and autoUpdateMode passed in decide how this save block is run.
            RepositoryUtil.runWhenAutoUpdateModeOrLaunch(coroutineScope, lastRequestDelegate.autoUpdateMode) {
                // Without a tabKey nothing is saved, but the merge result is still returned.
                paneInfo.tabKey?.let {
                    MisskeyRepository(it, accountId, logger, lastRequestDelegate).saveMergedNoteData(statuses, statusList, jsonList)
                }
            }

            logger.dd { "done" }
            // Suspends here once, and throws if the coroutine was cancelled, before the result is
            // returned.
            yield()
            mergeResult
        }
    }
}
