/*
 * Fetches tweets for one pane with a caller-supplied fetcher, filters them, merges them into the
 * displayed list and persists them. The work runs on the IO dispatcher with a Twitter instance for
 * the tab account. Dump info is gathered from the raw result, then no-retweet and block filters
 * run on that same list before the merge, so merge and save see only filtered tweets. Saving
 * happens inline or in a launched coroutine, depending on the auto-update mode.
 */
package com.fennoria.timeline_repository.repository_tw

import com.fennoria.core.repository.MergeResult
import com.fennoria.core_tw.AppCacheTwitter
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.RowType
import com.fennoria.shared_api.LastRequestDelegate
import com.fennoria.shared_core.util.RepositoryUtil
import com.fennoria.timeline_repository.merger.ClassicPagingTweetsMerger
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import twitter4j.Paging
import twitter4j.Status
import twitter4j.Twitter
import java.util.LinkedList

/**
 * Holds only a logger, and every other input arrives per call.
 */
class ClassicPagingTweetsRepositoryDelegate(private val logger: MyLogger) {

    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        paging: Paging?,
        tabAccountId: AccountId,
        statusList: LinkedList<ListData>,
        coroutineScope: CoroutineScope,
        lastRequestDelegate: LastRequestDelegate,
        fetcher: suspend (twitter: Twitter) -> MutableList<Status>,
    ): MergeResult<Status> {
        // The IO context and the suppression cover blocking network and database work inside the
        // fetcher and the save.
        return withContext(Dispatchers.IO) {
            // IOスレッドで実行
            val twitter = Twitter4JUtil.getTwitterInstance(tabAccountId)
            logger.dd { "start" }
            if (TkConfig.debugMode) {
                Twitter4JUtil.dumpHttp2Info(twitter)
            }
            // Both elapsed logs measure from this one start, so the dump-info log shows the total
            // time since the API call began.
            val apiRequestStartMs = System.currentTimeMillis()
            val result = fetcher(twitter)
            logger.ddWithElapsedTime("api call end [${paneInfo.tabKey}][${result.size}] elapsed[{elapsed}ms]", apiRequestStartMs)
            if (TkConfig.debugMode) {
                Twitter4JUtil.dumpHttp2Info(twitter)
            }

            // ダンプ情報保存用に収集
            val dumpInfoList = TwitterRepository.gatherStatusDumpInfo(result)
            logger.ddWithElapsedTime("dumpInfo gathered [${paneInfo.tabKey}] elapsed[{elapsed}ms]", apiRequestStartMs)

            // 保存前にリツイートを除去
            val twNoRetweetsIdsRepository = AppCacheTwitter.getTwNoRetweetsIdsRepository(tabAccountId)
            twNoRetweetsIdsRepository.removeRetweetsInNoRetweetsIdsTo(result, logger)

            // ブロックユーザーのツイートを除去
            val twBlocksTweetIdsRepository = AppCacheTwitter.getTwBlocksTweetIdsRepository(tabAccountId)
            twBlocksTweetIdsRepository.removeBlockingTweetsTo(result, logger)

            // マージ
            val mergeStart = System.currentTimeMillis()
            val merger = ClassicPagingTweetsMerger(logger)
            // Paging may be null, and the merge result is what the function returns, whichever way
            // the save runs.
            val mergeResult = merger.merge(statusList, paging, result)
            // マージ所要時間を記録
            lastRequestDelegate.elapsedTimeOfMerge =
                System.currentTimeMillis() - mergeStart

            // 自動更新モードならその場でDB保存、そうでなければ別コルーチンで保存
            RepositoryUtil.runWhenAutoUpdateModeOrLaunch(coroutineScope, lastRequestDelegate.autoUpdateMode) {
                // マージ終わったので、永続化して終了
                val repository = TwitterRepository(paneInfo.tabKey!!, tabAccountId, logger, lastRequestDelegate)
                // The save runs after the merge, and tabKey must be non-null or this throws,
                // inside the launched coroutine when not in auto-update mode.
                repository.saveMergedData(result, statusList, dumpInfoList, RowType.STATUS)
            }
            logger.dd { "done" }
            // Checks for cancellation and lets other coroutines run before the result is returned.
            yield()
            mergeResult
        }
    }
}
