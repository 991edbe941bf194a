/*
 * Fetches one page of tweets for a pane on the IO dispatcher through a caller-supplied fetcher,
 * and drops retweets from no-retweet users and tweets from blocked users using per-account caches.
 * It then merges the page into the pane's in-memory list. The save runs in a coroutine launched on
 * the main dispatcher in the caller's scope and is not awaited, so the merge result can come back
 * before saving finishes.
 */
package com.fennoria.timeline_repository.repository

import com.fennoria.core.AppCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.ModernPager
import com.fennoria.domain.PaneInfo
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_repository.merger.MergeResult
import com.fennoria.timeline_repository.merger.ModernPagingTweetsMerger
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import java.util.LinkedList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import twitter4j.Status
import twitter4j.Twitter

class ModernPagingTweetsRepositoryDelegate(val logger: MyLogger) {
    /**
     * The fetcher receives the account's Twitter instance and makes the actual API call, so the
     * same timing, filtering and merging flow serves any paging timeline.
     */
    suspend fun fetchAsync(
        info: PaneInfo,
        pager: ModernPager,
        id: AccountId,
        statusList: LinkedList<ListData>,
        coroutineScope: CoroutineScope,
        fetcher: (twitter: Twitter) -> List<Status>
    ): MergeResult<Status> = withContext(Dispatchers.IO) {
        val twitter = Twitter4JUtil.getTwitterInstance(id)
        logger.dd("start")
        if (TkConfig.debugMode.value) {
            Twitter4JUtil.dumpHttp2Info(twitter)
        }
        val startMs = System.currentTimeMillis()
        val statusListFromApi = fetcher(twitter)
        logger.ddWithElapsedTime("api call end [${info.tabKey}][${statusListFromApi.size}] elapsed[{elapsed}ms]", startMs)

        // dump http2 info and gather dump data
        if (TkConfig.debugMode.value) {
            Twitter4JUtil.dumpHttp2Info(twitter)
        }
        // Dump info is gathered before the two filters below run, from the list as the API
        // returned it.
        val dumpInfoList = TwitterRepository.gatherStatusDumpInfo(statusListFromApi)
        logger.ddWithElapsedTime("dumpInfo gathered [${info.tabKey}] elapsed[{elapsed}ms]", startMs)

        // リツイート除外id情報に基づき対象ツイートを取り除く
        AppCache.getTwNoRetweetsIdsRepository(id).removeRetweetsInNoRetweetsIdsTo(statusListFromApi, logger)

        // ブロックユーザーのツイートを削除
        AppCache.getTwBlocksTweetIdsRepository(id).removeBlockingTweetsTo(statusListFromApi, logger)

        // merge and save result
        val result = ModernPagingTweetsMerger(logger).merge(statusList, pager, statusListFromApi)
        coroutineScope.launch(Dispatchers.Main) {
            TwitterRepository(info.tabKey!!, id, logger).saveMergedData(statusListFromApi, statusList, dumpInfoList)
        }
        logger.dd("done")

        // Suspends briefly so other coroutines can run, and throws if this one was cancelled,
        // before the merge result is returned.
        yield()

        result
    }
}
