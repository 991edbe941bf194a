/*
 * Fetches one page of Bluesky notifications for a pane, merges it into the pane's existing list
 * and, when the page came from JSON, hands the raw page to BlueskyRepository for storage. The
 * caller-supplied fetcher picks the request; Bsky4JUtil runs it with retries on the IO dispatcher.
 * BlueskyNotificationMerger builds the returned MergeResult. The shared LastRequestDelegate
 * carries the merge time out and the auto-update mode in.
 */
package com.fennoria.timeline_repository.repository_bsky

import android.content.Context
import com.fennoria.core.repository.MergeResult
import com.fennoria.core_bsky.BlueskyClient
import com.fennoria.core_bsky.BlueskyResultWithJsonDumpList
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain_bsky.BsPager
import com.fennoria.shared_api.LastRequestDelegate
import com.fennoria.shared_core.util.RepositoryUtil
import com.fennoria.timeline_repository.merger.BlueskyNotificationMerger
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification

class BlueskyNotificationRepositoryDelegate(private val logger: MyLogger, private val context: Context) {
    suspend fun fetchAsync(
        info: PaneInfo,
        pager: BsPager,
        win: AccountIdWIN,
        oldData: MutableList<ListData>,
        coroutineScope: CoroutineScope,
        lastRequestDelegate: LastRequestDelegate,
        fetcher: suspend (client: BlueskyClient) -> BlueskyResultWithJsonDumpList<NotificationListNotificationsNotification>,
    ): MergeResult<NotificationListNotificationsNotification> {
        // Inside withContext, this is the CoroutineScope, so the delegate is aliased for the later
        // logger and repository calls.
        val timelineRepository = this
        return withContext(Dispatchers.IO) {
            logger.dd { "start" }
            val startTimeForApi = System.currentTimeMillis()
            // The fetcher receives whichever client executeWithAutoRetry supplies for win, so it
            // must not assume a particular client instance.
            val loadResult = Bsky4JUtil.executeWithAutoRetry(win, logger) { client ->
                fetcher(client)
            }
            timelineRepository.logger.ddWithElapsedTime("api call end [${info.tabKey}][${loadResult.list.size}][${loadResult.cursor}][${loadResult.jsonDumpList.size}] elapsed[{elapsed}ms]", startTimeForApi)

            // merge
            val startTimeForMerge = System.currentTimeMillis()
            // The merged result depends on the old list, the new cursor and the pager; it becomes
            // the return value.
            val mergeData = BlueskyNotificationMerger(logger).merge(oldData, loadResult.cursor, pager, loadResult.list, info, context)
            // Only the merge is timed here; the API time is only logged.
            lastRequestDelegate.elapsedTimeOfMerge = System.currentTimeMillis() - startTimeForMerge

            // 必要に応じてDBに保存
            if (loadResult.isOriginatedFromJson && info.tabKey != null) {
                RepositoryUtil.runWhenAutoUpdateModeOrLaunch(coroutineScope, lastRequestDelegate.autoUpdateMode) {
                    // tabKey was checked non-null in the enclosing condition.
                    val repository = BlueskyRepository(info.tabKey!!, win, timelineRepository.logger, lastRequestDelegate)
                    // The raw page is saved with the old data and JSON dumps, not mergeData.
                    repository.saveMergedNotificationData(loadResult.list, oldData, loadResult.jsonDumpList)
                }
            }

            timelineRepository.logger.dd { "done" }
            // yield gives a cancelled coroutine the chance to stop before the result is returned.
            yield()
            mergeData
        }
    }
}
