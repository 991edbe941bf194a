/*
 * Runs one page fetch for timelines paged with Paging and merges it into the caller's statusList.
 * The caller's fetcher makes the API call on the IO dispatcher. Retweets from no-retweet users and
 * tweets from blocked users are then filtered out, status dump info is gathered, a complement-ids
 * event is sent, and ClassicPagingTweetsMerger builds the MergeResult. Saving to the database is
 * launched in the caller's scope and not awaited, so the result can return before persistence
 * finishes. statusList is used both by the merge and by that save coroutine.
 */
package com.fennoria.timeline_fragment_impl.timeline.repository

import com.fennoria.core.AppCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.timeline_fragment_impl.timeline.merger.ClassicPagingTweetsMerger
import com.fennoria.timeline_fragment_impl.timeline.merger.MergeResult

import java.util.LinkedList

import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

import twitter4j.Paging
import twitter4j.ResponseList
import twitter4j.Status
import twitter4j.Twitter

class ClassicPagingTweetsRepositoryDelegate(
    private val logger: MyLogger,
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
) {
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        paging: Paging,
        tabAccountId: AccountId,
        statusList: LinkedList<ListData>,
        coroutineScope: CoroutineScope,
        fetcher: (Twitter) -> ResponseList<Status>,
    ): MergeResult {
        // The whole body runs on IO because fetcher returns its ResponseList synchronously from a
        // blocking network call.
        return withContext(Dispatchers.IO) {
            val twitter = Twitter4JUtil.getTwitterInstance(tabAccountId)

            logger.dd("start")

            // API
            if (TkConfig.debugMode.value) Twitter4JUtil.dumpHttp2Info(twitter)
            // time is taken only once, so the second elapsed log reports the total time since the
            // API call began, not just the time spent gathering dump info.
            var time = System.currentTimeMillis()
            val rawResponseList = fetcher.invoke(twitter)
            logger.ddWithElapsedTime("api call end [${paneInfo.tabKey}][${rawResponseList.size}] elapsed[{elapsed}ms]", time)
            if (TkConfig.debugMode.value) Twitter4JUtil.dumpHttp2Info(twitter)

            // RTビットの除去
            val cache = AppCache
            // Neither filter's return value is used, so both act on rawResponseList itself.
            // Running them first keeps removed tweets out of the dump info, the event, the merge
            // and the save.
            cache.getNoRetweetsIdsRepository(tabAccountId).removeRetweetsInNoRetweetsIds(rawResponseList, logger)

            // ブロックフィルタ
            cache.getBlocksTweetIdsRepository(tabAccountId).removeBlockingTweets(rawResponseList, logger)

            // dumpInfoList の生成
            val dumpInfoList = TwitterRepository.gatherStatusDumpInfo(rawResponseList)
            logger.ddWithElapsedTime("dumpInfo gathered [${paneInfo.tabKey}] elapsed[{elapsed}ms]", time)

            pagerFragmentViewModel.sendNewComplementTweetIdsEvent(rawResponseList)

            // The merge gets the already-filtered page along with paging.
            val mergeResult = ClassicPagingTweetsMerger(logger).merge(
                statusList,
                paging,
                rawResponseList
            )

            // DB保存
            coroutineScope.launch(Dispatchers.Default) {
                // If tabKey is null, the !! throws inside the launched coroutine, not in
                // fetchAsync.
                val repository = TwitterRepository(paneInfo.tabKey!!, tabAccountId, logger)
                repository.saveMergedData(rawResponseList, statusList, dumpInfoList)
            }

            logger.dd("done")

            // yield lets other coroutines run and checks for cancellation. If the caller was
            // cancelled, it throws CancellationException and mergeResult is never returned.
            yield()

            return@withContext mergeResult
        }
    }
}
