/*
 * Fetches one page of Mastodon conversations on the IO dispatcher and merges it into a
 * caller-supplied list. The caller passes the actual API call as a lambda that receives a client
 * built for the tab's account. The delegate times that call and passes the page and the pager to
 * MastodonPagerConversationMerger. It then records the merge time on the LastRequestDelegate and
 * hands the raw page, the list and the JSON dumps to a save step.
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
import com.fennoria.timeline_repository.merger.MastodonPagerConversationMerger
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Conversation
import java.util.LinkedList

class MastodonPagerConversationRepositoryDelegate(private val logger: MyLogger) {
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        pager: MstPager,
        tabAccountIdWIN: AccountIdWIN,
        statusList: LinkedList<ListData>,
        coroutineScope: CoroutineScope,
        lastRequestDelegate: LastRequestDelegate,
        fetcher: suspend (client: MastodonClient) -> MstPageableResultWithJsonDumpList<Conversation>,
    ): MergeResult<Conversation> {
        return withContext(Dispatchers.IO) {
            val client = Mastodon4jUtil.getMastodonClient(tabAccountIdWIN, logger)
            logger.dd { "start" }
            if (TkConfig.debugMode) {
                MstUtil.dumpHttp2Info(logger, client)
            }
            val t1 = System.currentTimeMillis()
            // The fetcher alone decides which page is requested; the pager is only consulted
            // afterwards by the merge.
            val pageableResultWithJsonDumpList = fetcher(client)
            val (pageableResult, jsonDumpList) = pageableResultWithJsonDumpList
            val result = pageableResult.value
            logger.ddWithElapsedTime("api call end [${paneInfo.tabKey}][${result.part.size}] elapsed[{elapsed}ms]", t1)
            if (TkConfig.debugMode) {
                MstUtil.dumpHttp2Info(logger, client)
            }

            // マージ
            val t2 = System.currentTimeMillis()
            val mergeResult = MastodonPagerConversationMerger(logger).merge(statusList, pager, result)
            // Only the merge duration is stored; the API call's duration is just logged.
            lastRequestDelegate.elapsedTimeOfMerge = System.currentTimeMillis() - t2

            // The save is routed through RepositoryUtil with the current autoUpdateMode, which
            // picks how it runs relative to coroutineScope.
            RepositoryUtil.runWhenAutoUpdateModeOrLaunch(coroutineScope, lastRequestDelegate.autoUpdateMode) {
                // tabKey is force-unwrapped, so a PaneInfo without a tab key throws
                // NullPointerException here.
                val repository = MastodonRepository(paneInfo.tabKey!!, tabAccountIdWIN, logger, lastRequestDelegate)
                repository.saveMergedConversationData(result.part, statusList, jsonDumpList)
            }

            logger.dd { "done" }
            // yield lets other coroutines run and throws CancellationException if this one was
            // cancelled, before the merge result is returned.
            yield()
            mergeResult
        }
    }
}
