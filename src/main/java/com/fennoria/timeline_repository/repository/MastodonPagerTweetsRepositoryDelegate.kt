/*
 * Fetches one page of Mastodon statuses on the IO dispatcher through a caller-supplied fetcher and
 * reorders the page by creation time on Calckey instances. It then merges the page into the pane's
 * existing status list and returns the merge result. The raw page and its JSON dumps are saved in
 * a coroutine launched on the caller's scope, so the result is returned without waiting for the
 * save.
 */
package com.fennoria.timeline_repository.repository

import android.content.Context
import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.domain.PaneInfo
import com.fennoria.mst_core.MstUtil
import com.fennoria.shared_core.MstInstanceCompatChecker
import com.fennoria.shared_core.loadMstInstanceInfoAsyncOrNull
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.timeline_repository.merger.MastodonPagerTweetsMerger
import com.fennoria.timeline_repository.merger.MergeResult
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import mastodon4j.MastodonClient
import mastodon4j.api.Pageable
import mastodon4j.api.entity.Status
import java.util.LinkedList

class MastodonPagerTweetsRepositoryDelegate(val logger: MyLogger, private val context: Context) {

    /**
     * The fetcher makes the API request and returns the page together with the JSON dumps from
     * that request.
     */
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        pager: MstPager,
        tabAccountIdWIN: AccountIdWIN,
        statusList: LinkedList<ListData>,
        coroutineScope: CoroutineScope,
        fetcher: suspend (MastodonClient) -> Pair<Pageable<Status>, List<JsonDumpDataByString>>,
    ): MergeResult<Status> {
        return withContext(Dispatchers.IO) {
            // Mastodon インスタンスリクエストのログ出力(DUMP)
            val client = Mastodon4jUtil.getMastodonClient(tabAccountIdWIN, logger)
            logger.dd("start")
            // In debug mode, HTTP/2 info is dumped here and again after the call, so the two dumps
            // can be compared.
            if (TkConfig.debugMode.value) MstUtil.dumpHttp2Info(logger, client)

            // API呼び出し
            val apiCallStart = System.currentTimeMillis()
            val result = fetcher(client)
            val statuses = result.first
            val jsonDumpList = result.second
            logger.ddWithElapsedTime("api call end [${paneInfo.tabKey}][${statuses.part.size}] elapsed[{elapsed}ms]", apiCallStart)

            if (TkConfig.debugMode.value) MstUtil.dumpHttp2Info(logger, client)

            val newList = statuses.part

            // CalckeyならcreatedAt降順とする
            val instanceType = loadMstInstanceInfoAsyncOrNull(tabAccountIdWIN.instanceName, logger, false)
            val sortedPart = if (MstInstanceCompatChecker(logger, instanceType).isCalckeyInstance) {
                logger.dd("calckey instance. sort by createdAtAsDate (desc)")
                // A missing createdAt counts as 0, so it sorts last. For example, times 5, null
                // and 9 become 9, 5, null.
                newList.sortedByDescending { it.createdAtAsDate?.time ?: 0L }
            } else { // Mastodon
                newList
            }

            // 既存とマージ
            val merger = MastodonPagerTweetsMerger(logger)
            // The merge gets the sorted page, but the save below gets the unsorted newList.
            val mergedData = merger.merge(statusList, pager, sortedPart, paneInfo, context)

            // 保存データの準備と保存処理のコール
            coroutineScope.launch(Dispatchers.Default) {
                // With a null tabKey nothing is saved, but the merge result is still returned.
                paneInfo.tabKey?.let {
                    MastodonRepository(it, tabAccountIdWIN, logger)
                        .saveMergedData(newList, statusList, jsonDumpList)
                }
            }
            logger.dd("done")

            // キャンセルされていればここで中断する
            yield()

            mergedData
        }
    }
}
