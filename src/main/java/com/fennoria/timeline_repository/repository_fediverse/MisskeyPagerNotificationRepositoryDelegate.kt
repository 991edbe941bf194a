/*
 * Fetches one page of Misskey notifications for a pane's account and merges them into the pane's
 * existing list. fetchAsync runs on the Default dispatcher. It gets a Misskey client, lets the
 * caller's fetcher make the API call, and merges the response into statusList with the pager. It
 * then hands saving to RepositoryUtil with the caller's scope and auto-update flag. It returns the
 * merge result, which does not depend on the save.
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
import com.fennoria.shared_api.LastRequestDelegate
import com.fennoria.shared_core.util.RepositoryUtil
import com.fennoria.timeline_repository.merger.MisskeyPagerNotificationMerger
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.entity.Notification
import java.util.LinkedList

class MisskeyPagerNotificationRepositoryDelegate(internal val logger: MyLogger) {
    /**
     * The fetcher chooses the endpoint and paging parameters, and must return the notifications
     * along with their raw JSON dumps; both reach the save step.
     */
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        pager: MkyPager,
        tabAccountIdWIN: AccountIdWIN,
        statusList: LinkedList<ListData>,
        coroutineScope: CoroutineScope,
        lastRequestDelegate: LastRequestDelegate,
        fetcher: suspend (Misskey) -> Pair<List<Notification>, List<JsonDumpDataByString>>,
    ): MergeResult<Notification> {
        return withContext(Dispatchers.Default) {
            val myMisskey = Misskey4jUtil.getMisskeyInstance(tabAccountIdWIN, logger)

            logger.dd { "start" }

            if (TkConfig.debugMode) {
                MkyUtil.dumpHttp2Info(logger, myMisskey)
            }

            // 通信開始
            val t1 = System.currentTimeMillis()
            val (responseList, jsonArray) = fetcher(myMisskey)
            logger.ddWithElapsedTime("api call end [${paneInfo.tabKey}][${responseList.size}] elapsed[{elapsed}ms]", t1)

            // The HTTP/2 info is dumped again after the call so it can be compared with the dump
            // taken before it.
            if (TkConfig.debugMode) {
                MkyUtil.dumpHttp2Info(logger, myMisskey)
            }

            // merge
            var newStatuses: MergeResult<Notification>
            run {
                val t2 = System.currentTimeMillis()
                newStatuses = MisskeyPagerNotificationMerger(logger).merge(statusList, pager, responseList)
                // Only the merge is timed here; for example, t2 = 1000 and an end of 1035 store 35
                // ms.
                lastRequestDelegate.elapsedTimeOfMerge = System.currentTimeMillis() - t2
            }

            // DB保存
            RepositoryUtil.runWhenAutoUpdateModeOrLaunch(coroutineScope, lastRequestDelegate.autoUpdateMode) {
                // Without a tabKey there is no place to save, so the save is skipped. Saving runs
                // after the merge so it sees the merged statusList.
                val tabKey = paneInfo.tabKey ?: return@runWhenAutoUpdateModeOrLaunch
                MisskeyRepository(tabKey, tabAccountIdWIN, logger, lastRequestDelegate)
                    .saveMergedNotificationData(responseList, statusList, jsonArray)
            }

            // return
            logger.dd { "done" }
            // yield lets other coroutines run and throws CancellationException if this job was
            // cancelled, so a cancelled caller gets no result.
            yield()
            newStatuses
        }
    }
}
