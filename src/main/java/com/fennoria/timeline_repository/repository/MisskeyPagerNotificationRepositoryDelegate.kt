/*
 * Fetches one page of Misskey notifications for an account and merges it into an on-screen list.
 * The caller's fetcher makes the API call on the IO dispatcher and returns the notifications with
 * their JSON dumps. MisskeyPagerNotificationMerger combines them with the existing list and pager.
 * A database save is then launched in the caller's scope, and the merge result is returned without
 * waiting for that save.
 */
package com.fennoria.timeline_repository.repository

import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.domain.PaneInfo
import com.fennoria.mst_core.MkyUtil
import com.fennoria.shared_core.util.Misskey4jUtil
import com.fennoria.timeline_repository.merger.MergeResult
import com.fennoria.timeline_repository.merger.MisskeyPagerNotificationMerger
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.entity.Notification
import java.util.LinkedList

class MisskeyPagerNotificationRepositoryDelegate(private val logger: MyLogger) {
    suspend fun fetchAsync(
        info: PaneInfo,
        pager: MkyPager,
        win: AccountIdWIN,
        statusList: LinkedList<ListData>,
        coroutineScope: CoroutineScope,
        fetcher: suspend (misskey: Misskey) -> Pair<List<Notification>, List<JsonDumpDataByString>>
    ): MergeResult<Notification> {
        return withContext(Dispatchers.IO) {
            val misskey: Misskey = Misskey4jUtil.getMisskeyInstance(win, logger)
            logger.dd("start")
            if (TkConfig.debugMode.value) {
                // In debug mode only, HTTP/2 details of the same client are dumped before and
                // after the fetch, so the two logs can be compared.
                MkyUtil.dumpHttp2Info(logger, misskey)
            }

            val beginTimeMs = System.currentTimeMillis()
            val (apiResponse, jsonDto) = fetcher(misskey)
            logger.ddWithElapsedTime(
                "api call end [${info.tabKey}][${apiResponse.size}] elapsed[{elapsed}ms]",
                beginTimeMs
            )

            // HTTP/2 キャッシュ機能の確認
            if (TkConfig.debugMode.value) {
                MkyUtil.dumpHttp2Info(logger, misskey)
            }

            // 表示用Listのマージ
            val merger = MisskeyPagerNotificationMerger(logger)
            // Unlike the notes path, the notifications are merged in the order the API returned
            // them, with no sort by date.
            val result = merger.merge(statusList, pager, apiResponse)

            // DB保存
            coroutineScope.launch(Dispatchers.Default) {
                // Without a tabKey there is no place to save, so the save is skipped.
                val tabKey = info.tabKey ?: return@launch
                val misskeyRepository = MisskeyRepository(tabKey, win, logger)
                misskeyRepository.saveMergedNotificationData(apiResponse, statusList, jsonDto)
            }

            logger.dd("done")
            yield()
            // The result is returned before the launched save finishes. yield first lets a
            // cancellation of this coroutine surface as an exception.
            result
        }
    }
}
