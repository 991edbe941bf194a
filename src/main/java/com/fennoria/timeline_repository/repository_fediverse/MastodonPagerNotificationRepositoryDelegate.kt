/*
 * Fetches one page of Mastodon notifications for a tab's account on the IO dispatcher, merges it
 * into the caller's list and saves it. The caller supplies the request as the fetcher lambda,
 * which gets the client for tabAccountIdWIN and returns the page plus its JSON dumps.
 * lastRequestDelegate records the merge time, and its auto-update mode is passed to the helper
 * that runs the save.
 */
package com.fennoria.timeline_repository.repository_fediverse

import com.fennoria.core.repository.MergeResult
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.MstPageableResultWithJsonDumpList
import com.fennoria.core_fediverse.MstUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.shared_api.LastRequestDelegate
import com.fennoria.shared_core.util.RepositoryUtil
import com.fennoria.timeline_repository.merger.MastodonPagerNotificationMerger
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import mastodon4j.MastodonClient
import mastodon4j.api.Pageable
import mastodon4j.api.entity.Notification

class MastodonPagerNotificationRepositoryDelegate(
    private val logger: MyLogger
) {
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        pager: MstPager,
        tabAccountIdWIN: AccountIdWIN,
        statusList: MutableList<ListData>,
        coroutineScope: CoroutineScope,
        lastRequestDelegate: LastRequestDelegate,
        fetcher: suspend (MastodonClient) -> MstPageableResultWithJsonDumpList<Notification>
    ): MergeResult<Notification> = withContext(Dispatchers.IO) {
        // API呼び出し
        val client = Mastodon4jUtil.getMastodonClient(tabAccountIdWIN, logger)
        logger.dd { "start: $tabAccountIdWIN" }
        // In debug mode the HTTP/2 info is dumped both before and after the call, so the two dumps
        // can be compared.
        if (TkConfig.debugMode) MstUtil.dumpHttp2Info(logger, client)
        val apiCallStartTime = System.currentTimeMillis()
        @Suppress("BlockingMethodInNonBlockingContext")
        val (response, jsonDumpList) = fetcher(client)
        val pageable: Pageable<Notification> = response.value
        logger.ddWithElapsedTime(
            "api call end [${paneInfo.tabKey}][$tabAccountIdWIN][${pageable.part.size}] elapsed[{elapsed}ms]",
            apiCallStartTime
        )
        if (TkConfig.debugMode) MstUtil.dumpHttp2Info(logger, client)

        // マージする
        val mergeStartTime = System.currentTimeMillis()
        // The same statusList given to the merger is later passed to the save, so the save works
        // on the list as the merge left it.
        val mergeResult: MergeResult<Notification> = MastodonPagerNotificationMerger(logger).merge(statusList, pager, pageable)
        // The elapsed merge time, such as 12 ms for a start of 1000 and an end of 1012, is kept on
        // the shared lastRequestDelegate.
        lastRequestDelegate.elapsedTimeOfMerge = System.currentTimeMillis() - mergeStartTime

        // 取得結果をDBに保存する
        RepositoryUtil.runWhenAutoUpdateModeOrLaunch(coroutineScope, lastRequestDelegate.autoUpdateMode) {
            // Without a tabKey there is no place to save, so the save is skipped.
            val tabKey = paneInfo.tabKey ?: return@runWhenAutoUpdateModeOrLaunch
            val repository = MastodonRepository(tabKey, tabAccountIdWIN, logger, lastRequestDelegate)
            repository.saveMergedNotificationData(
                pageable.part,
                statusList,
                jsonDumpList
            )
        }
        logger.dd { "done" }
        // yield lets other coroutines run and throws if this coroutine was cancelled, before the
        // result is returned.
        yield()
        mergeResult
    }
}
