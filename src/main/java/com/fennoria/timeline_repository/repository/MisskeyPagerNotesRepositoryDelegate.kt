/*
 * Fetches one page of Misskey notes for an account and merges it into an on-screen list. The
 * caller's fetcher makes the API call on the IO dispatcher and returns the notes together with
 * their JSON dumps. The notes are sorted newest first and handed to MisskeyPagerNotesMerger with
 * the existing list and pager. A database save is launched in the caller's scope, and the merge
 * result is returned without waiting for that save.
 */
package com.fennoria.timeline_repository.repository

import android.content.Context
import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.domain.PaneInfo
import com.fennoria.domain_fediverse.getCreatedAtAsDate
import com.fennoria.mst_core.MkyUtil
import com.fennoria.shared_core.util.Misskey4jUtil
import com.fennoria.timeline_repository.merger.MergeResult
import com.fennoria.timeline_repository.merger.MisskeyPagerNotesMerger
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.entity.Note
import java.util.LinkedList

class MisskeyPagerNotesRepositoryDelegate(private val logger: MyLogger) {
    suspend fun fetchAsync(
        info: PaneInfo,
        pager: MkyPager,
        win: AccountIdWIN,
        statusList: LinkedList<ListData>,
        coroutineScope: CoroutineScope,
        context: Context,
        fetcher: suspend (misskey: Misskey) -> Pair<List<Note>, List<JsonDumpDataByString>>
    ): MergeResult<Note> {
        return withContext(Dispatchers.IO) {
            val misskey: Misskey = Misskey4jUtil.getMisskeyInstance(win, logger)
            logger.dd("start")
            if (TkConfig.debugMode.value) {
                MkyUtil.dumpHttp2Info(logger, misskey)
            }

            val beginTimeMs = System.currentTimeMillis()
            // apiResponse and jsonDto come from the same fetch. Only the notes go to the merge,
            // and both go to the save.
            val (apiResponse, jsonDto) = fetcher(misskey)
            logger.ddWithElapsedTime(
                "api call end [${info.tabKey}][${apiResponse.size}] elapsed[{elapsed}ms]",
                beginTimeMs
            )

            // HTTP/2 キャッシュ機能の確認
            if (TkConfig.debugMode.value) {
                MkyUtil.dumpHttp2Info(logger, misskey)
            }

            logger.dd("sort by createdAtAsDate (desc)")
            // A note with no creation date is ranked as 0, so it sinks to the end. For example,
            // times 500, null and 300 become 500, 300, null. Only the merger sees this order; the
            // save receives the unsorted apiResponse.
            val sorted = apiResponse.sortedByDescending { it.getCreatedAtAsDate()?.time ?: 0L }

            // 表示用Listのマージ
            val merger = MisskeyPagerNotesMerger(logger)
            val result = merger.merge(statusList, pager, sorted, info, context)

            // DB保存
            coroutineScope.launch(Dispatchers.Default) {
                // The save is launched without being awaited and is skipped when the pane has no
                // tabKey.
                info.tabKey?.let { tabKey ->
                    val misskeyRepository = MisskeyRepository(tabKey, win, logger)
                    misskeyRepository.saveMergedNoteData(apiResponse, statusList, jsonDto)
                }
            }

            logger.dd("done")
            // yield throws if this coroutine was cancelled, so a cancelled fetch never returns its
            // result.
            yield()
            result
        }
    }
}
