/*
 * Fetches a user's reactions from a Misskey server, sorts them newest first, merges them into the
 * pane's in-memory status list through MisskeyPagerUserReactionsMerger, and returns the merge
 * result. The caller supplies the API request as a fetcher lambda, which returns both the parsed
 * responses and their raw JSON dumps. Saving to the database is started in the caller's coroutine
 * scope, so it does not hold up the returned result.
 */
package com.fennoria.timeline_repository.repository

import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.domain.PaneInfo
import com.fennoria.domain_fediverse.getCreatedAtAsDate
import com.fennoria.mst_core.MkyUtil
import com.fennoria.shared_core.util.Misskey4jUtil
import com.fennoria.timeline_repository.merger.MergeResult
import com.fennoria.timeline_repository.merger.MisskeyPagerUserReactionsMerger
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.api.response.notes.UsersReactionsResponse
import java.util.LinkedList

class MisskeyPagerUserReactionsRepositoryDelegate(
    internal val logger: MyLogger
) {
    suspend fun fetchAsync(
        info: PaneInfo,
        pager: MkyPager,
        win: AccountIdWIN,
        statusList: LinkedList<ListData>,
        coroutineScope: CoroutineScope,
        fetcher: suspend (Misskey) -> Pair<List<UsersReactionsResponse>, List<JsonDumpDataByString>>,
    ): MergeResult<UsersReactionsResponse> {
        // The fetch, sort and merge all run on Dispatchers.IO, so the network call never blocks
        // the caller's thread.
        return withContext(Dispatchers.IO) {
            val misskey = Misskey4jUtil.getMisskeyInstance(win, logger)
            logger.dd("start")
            if (TkConfig.debugMode.value) { MkyUtil.dumpHttp2Info(logger, misskey) }

            // API コール（ユーザリアクション一覧）
            val start = System.currentTimeMillis()
            val (responseList, jsonDumpList) = fetcher(misskey)
            logger.ddWithElapsedTime("api call end [${info.tabKey}][${responseList.size}] elapsed[{elapsed}ms]", start)
            if (TkConfig.debugMode.value) { MkyUtil.dumpHttp2Info(logger, misskey) }

            // 新しい順にソートする
            logger.dd("sort by createdAtAsDate (desc)")
            // Entries with no parsable creation date get 0 and sink to the end; for example, times
            // 5, null and 9 sort as 9, 5, null.
            val mergedResponseList = responseList.sortedByDescending { it.getCreatedAtAsDate()?.time ?: 0L }
            val mergeResult = MisskeyPagerUserReactionsMerger(logger).merge(
                statusList,
                pager,
                mergedResponseList,
                info
            )

            // DBにマージ済み生データを保存（遅延あり）
            coroutineScope.launch(Dispatchers.Default) {
                // The save is launched without being awaited, so it can finish after this method
                // returns, and it is skipped when the pane has no tabKey. It receives the unsorted
                // responseList and the statusList after the merge call.
                info.tabKey?.let {
                    MisskeyRepository(it, win, logger)
                        .saveMergedUserReactionData(responseList, statusList, jsonDumpList)
                }
            }

            logger.dd("done")
            // Suspends briefly so that other coroutines, such as the save just launched, get a
            // chance to run before the result is returned.
            yield()
            return@withContext mergeResult
        }
    }
}
