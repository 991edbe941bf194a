/*
 * Fetches one page of Bluesky feed posts on the IO dispatcher, merges it into the caller's list
 * and may store the raw results. fetchAsync passes the caller's fetch lambda to
 * Bsky4JUtil.executeWithAutoRetry for the given account. The returned posts and cursor go, with
 * the pager, to a merger chosen by pane type. The merge time is written to the shared
 * LastRequestDelegate, whose autoUpdateMode also decides how the save is scheduled in the caller's
 * scope. The merge result is returned only after a cancellation check.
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
import com.fennoria.domain.PaneType
import com.fennoria.domain_bsky.BsPager
import com.fennoria.shared_api.LastRequestDelegate
import com.fennoria.shared_core.util.RepositoryUtil
import com.fennoria.timeline_repository.merger.BlueskyPagerPostsMerger
import com.fennoria.timeline_repository.merger.BlueskyUserPostsMerger
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

internal class BlueskyPagerPostsRepositoryDelegate(
    private val logger: MyLogger,
    private val context: Context,
) {
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        pager: BsPager,
        accountId: AccountIdWIN,
        statusList: MutableList<ListData>,
        scope: CoroutineScope,
        lastRequest: LastRequestDelegate,
        fetch: suspend BlueskyClient.() -> BlueskyResultWithJsonDumpList<FeedDefsFeedViewPost>,
    ): MergeResult<FeedDefsFeedViewPost> {
        // All of the work, including the merge and the save scheduling, runs on Dispatchers.IO
        // rather than on the caller's dispatcher.
        return withContext(Dispatchers.IO) {
            logger.dd { "start" }

            // Bluesky サーバーにリクエスト
            val startMills = System.currentTimeMillis()
            val apiResult = Bsky4JUtil.executeWithAutoRetry(accountId, logger) {
                fetch(it)
            }
            logger.ddWithElapsedTime("api call end [${paneInfo.tabKey}][${apiResult.list.size}][${apiResult.cursor}][${apiResult.jsonDumpList.size}] elapsed[{elapsed}ms]", startMills)

            // マージ開始
            val mergeStartMills = System.currentTimeMillis()
            val statuses: List<FeedDefsFeedViewPost> = apiResult.list
            val mergeResult = if (paneInfo.type == PaneType.BS_USER_POSTS) {
                BlueskyUserPostsMerger(logger).merge(statusList, apiResult.cursor, pager, statuses)
            } else {
                BlueskyPagerPostsMerger(logger).merge(statusList, apiResult.cursor, pager, statuses)
            }
            // Only the merge is timed here; the API call's time is logged above but not stored.
            lastRequest.elapsedTimeOfMerge = System.currentTimeMillis() - mergeStartMills

            // DBへの保存
            if (apiResult.isOriginatedFromJson && paneInfo.tabKey != null) {
                RepositoryUtil.runWhenAutoUpdateModeOrLaunch(scope, lastRequest.autoUpdateMode) {
                    val timelineRepository = BlueskyRepository(paneInfo.tabKey!!, accountId, logger, lastRequest)
                    timelineRepository.saveMergedData(statuses, statusList, apiResult.jsonDumpList)
                }
            }

            logger.dd { "done" }

            // This check comes after the save is scheduled, so a cancelled caller gets no merge
            // result even though the save may already be scheduled.
            yield() // 内部で isActive に基づいて CancellationException を発生

            return@withContext mergeResult
        }
    }

}
