/*
 * Fetches one page of Mastodon conversations, merges it into a pane's in-memory list and saves the
 * page to the database without waiting for the save. fetchAsync runs the caller's fetcher with a
 * client built for the account. It passes the returned Pageable, the shared list and the pager to
 * MastodonPagerConversationMerger, and returns the merge result.
 */
package com.fennoria.timeline_repository.repository

import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.domain.PaneInfo
import com.fennoria.mst_core.MstUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.timeline_repository.merger.MastodonPagerConversationMerger
import com.fennoria.timeline_repository.merger.MergeResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import mastodon4j.MastodonClient
import mastodon4j.api.Pageable
import mastodon4j.api.entity.Conversation
import java.util.LinkedList

/**
 * Mastodon会話取得のRepository
 *
 */
class MastodonPagerConversationRepositoryDelegate(val logger: MyLogger) {

    suspend fun fetchAsync(
        info: PaneInfo,
        pager: MstPager,
        win: AccountIdWIN,
        list: LinkedList<ListData>,
        coroutineScope: CoroutineScope,
        fetcher: suspend (MastodonClient) -> Pair<Pageable<Conversation>, List<JsonDumpDataByString>>
    ): MergeResult<Conversation> {
        // The whole body, including the blocking API call, runs on the IO dispatcher, and the
        // caller resumes with the merge result.
        return withContext(Dispatchers.IO) {
            val client = Mastodon4jUtil.getMastodonClient(win, logger)
            logger.dd("start")
            if (TkConfig.debugMode.value) {
                MstUtil.dumpHttp2Info(logger, client)
            }
            // start goes to ddWithElapsedTime, which fills the {elapsed} placeholder, so the
            // logged time covers only the fetcher call.
            val start = System.currentTimeMillis()
            val (pageable, jsonDumpList) = fetcher.invoke(client)
            logger.ddWithElapsedTime("api call end [${info.tabKey}][${pageable.part.size}] elapsed[{elapsed}ms]", start)
            if (TkConfig.debugMode.value) {
                MstUtil.dumpHttp2Info(logger, client)
            }
            val result: MergeResult<Conversation> =
                MastodonPagerConversationMerger(logger).merge(list, pager, pageable)

            // 取得したデータをDB登録する。
            coroutineScope.launch(Dispatchers.Default) {
                // This save runs in coroutineScope, outside this withContext block, so fetchAsync
                // can return first. A null tabKey throws inside this launched job, so the failure
                // goes to coroutineScope and not to the caller.
                MastodonRepository(info.tabKey!!, win, logger).saveMergedConversationData(pageable.part, list, jsonDumpList)
            }

            logger.dd("done")
            // DB登録処理に実行機会を与える
            yield()
            result
        }
    }
}
