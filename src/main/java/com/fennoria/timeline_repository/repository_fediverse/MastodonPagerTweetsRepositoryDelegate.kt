/*
 * Fetches one page of statuses from a Mastodon-compatible server and merges it into the pane's
 * in-memory list on the IO dispatcher. The caller's fetcher lambda makes the API call with a
 * client for the tab's account. For Calckey-type instances the page is first re-sorted by creation
 * time. The merged result is returned, and when the pane has a tab key, the raw page and its JSON
 * dumps are also persisted.
 */
package com.fennoria.timeline_repository.repository_fediverse

import android.content.Context
import com.fennoria.core.repository.MergeResult
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.MstInstanceCompatChecker
import com.fennoria.core_fediverse.MstPageableResultWithJsonDumpList
import com.fennoria.core_fediverse.MstUtil
import com.fennoria.core_fediverse.loadMstInstanceInfoAsyncOrNull
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.shared_api.LastRequestDelegate
import com.fennoria.shared_core.util.RepositoryUtil
import com.fennoria.timeline_repository.merger.MastodonPagerTootsMerger
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Status
import java.util.LinkedList

class MastodonPagerTweetsRepositoryDelegate(
    private val logger: MyLogger,
    private val context: Context,
) {
    /**
     * statusList is the caller's live list that the merger updates. The fetcher decides which
     * endpoint and paging are used and returns the statuses together with their JSON dumps.
     */
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        pager: MstPager,
        tabAccountIdWIN: AccountIdWIN,
        statusList: LinkedList<ListData>,
        coroutineScope: CoroutineScope,
        lastRequestDelegate: LastRequestDelegate,
        fetcher: suspend (client: MastodonClient) -> MstPageableResultWithJsonDumpList<Status>,
    ): MergeResult<Status> = withContext(Dispatchers.IO) {
        val client = Mastodon4jUtil.getMastodonClient(tabAccountIdWIN, logger)

        logger.dd { "start" }
        if (TkConfig.debugMode) MstUtil.dumpHttp2Info(logger, client)
        // This timestamp times only the fetcher call, for the debug log below.
        var startTime = System.currentTimeMillis()
        val (statusListResult, jsonDumpList) = fetcher(client)
        val currentPageable = statusListResult.value
        logger.ddWithElapsedTime(
            "api call end [${paneInfo.tabKey}][${currentPageable.part.size}] elapsed[{elapsed}ms]",
            startTime
        )
        if (TkConfig.debugMode) MstUtil.dumpHttp2Info(logger, client)

        // The timer restarts here, so elapsedTimeOfMerge covers the instance-info load, the
        // optional sort and the merge, not the network call.
        startTime = System.currentTimeMillis()

        val newStatusList = currentPageable.part
        val mstInstanceInfo = loadMstInstanceInfoAsyncOrNull(tabAccountIdWIN.instanceName, logger, false)
        // カルキ系の場合はjsonの順（降順固定）で保存する
        val mstInstanceCompatChecker = MstInstanceCompatChecker(logger, mstInstanceInfo)
        val statusListForMerge = if (mstInstanceCompatChecker.isCalckeyInstance()) {
            logger.dd { "calckey instance. sort by createdAtAsDate (desc)" }
            // A missing createdAtAsDate counts as 0, so such statuses sink to the end: times 5,
            // null, 9 become 9, 5, null.
            newStatusList.sortedByDescending { it.createdAtAsDate?.time ?: 0L }
        } else {
            newStatusList
        }

        val merger = MastodonPagerTootsMerger(logger)
        val mergeResult: MergeResult<Status> =
            merger.merge(statusList, pager, statusListForMerge, paneInfo, context, false)
        lastRequestDelegate.elapsedTimeOfMerge = System.currentTimeMillis() - startTime

        // save or update result to database
        if (paneInfo.tabKey != null) {
            // RepositoryUtil uses autoUpdateMode to decide how the save block is run against
            // coroutineScope.
            RepositoryUtil.runWhenAutoUpdateModeOrLaunch(
                coroutineScope,
                lastRequestDelegate.autoUpdateMode
            ) {
                val repository = MastodonRepository(paneInfo.tabKey!!, tabAccountIdWIN, logger, lastRequestDelegate)
                // The unsorted API page is saved, not statusListForMerge, together with the raw
                // JSON dumps.
                repository.saveMergedData(newStatusList, statusList, jsonDumpList)
            }
        }

        logger.dd { "done" }
        // Lets other coroutines run, and observes cancellation, before the result is returned.
        yield()

        mergeResult
    }
}
