/*
 * Fetches one page of Mastodon notifications on the IO dispatcher through a caller-supplied
 * fetcher, merges it into the pane's status list, and launches a background save of the merged
 * data. The fetcher gets a client for the tab account and returns the page together with its raw
 * JSON dumps. The merge finishes before the save is launched, and the save receives the same
 * statusList object that was passed to the merger.
 */
package com.fennoria.timeline_repository.repository

import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.domain.PaneInfo
import com.fennoria.mst_core.MstUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.timeline_repository.merger.MastodonPagerNotificationMerger
import com.fennoria.timeline_repository.merger.MergeResult
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import mastodon4j.MastodonClient
import mastodon4j.api.Pageable
import mastodon4j.api.entity.Notification

class MastodonPagerNotificationRepositoryDelegate(private val logger: MyLogger) {
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        pager: MstPager,
        tabAccountIdWIN: AccountIdWIN,
        statusList: LinkedList<ListData>,
        coroutineScope: CoroutineScope,
        fetcher: suspend (client: MastodonClient) -> Pair<Pageable<Notification>, List<JsonDumpDataByString>>
    ): MergeResult<Notification> {
        return withContext(Dispatchers.IO) {
            val client = Mastodon4jUtil.getMastodonClient(tabAccountIdWIN, logger)

            logger.dd("start")

            // HTTP/2 connection info is dumped before and after the call, only in debug mode, so
            // the two dumps can be compared.
            if (TkConfig.debugMode.value) {
                MstUtil.dumpHttp2Info(logger, client)
            }

            // 非同期処理 or 例外
            val timer = System.currentTimeMillis()
            // Any exception thrown by the fetcher leaves withContext and reaches the caller, so no
            // merge or save happens.
            val (result, jsonDumpList) = fetcher(client)
            logger.ddWithElapsedTime("api call end [${paneInfo.tabKey}][${result.part.size}] elapsed[{elapsed}ms]", timer)

            // http2ログ
            if (TkConfig.debugMode.value) {
                MstUtil.dumpHttp2Info(logger, client)
            }

            // リストにマージ
            val mergeResult = MastodonPagerNotificationMerger(logger).merge(
                statusList,
                pager,
                result
            )

            // DBに保存
            coroutineScope.launch(Dispatchers.Default) {
                // The save runs in the caller's scope and is not awaited, so the merge result is
                // returned without waiting for it. A pane without a tabKey skips saving, but its
                // merge result is still returned.
                val tabKey = paneInfo.tabKey ?: return@launch
                // データ保存
                MastodonRepository(tabKey, tabAccountIdWIN, logger).saveMergedNotificationData(
                    result.part,
                    statusList,
                    jsonDumpList
                )
            }

            logger.dd("done")

            // 他のコルーチンに実行を譲る
            yield()
            // Returned as the value of withContext after yield gives other coroutines a turn.
            mergeResult
        }
    }
}
