/*
 * Runs one paged timeline fetch on the IO dispatcher and merges it into the pane's status list.
 * fetchAsync builds a Twitter instance for the account, calls the supplied fetcher, and passes the
 * fetched list through the account's no-retweets and block repositories. It then gathers dump
 * info, sends the complement tweet IDs event and merges by the pager with
 * ModernPagingTweetsMerger. Saving runs in a separate coroutine on the given scope, so the merge
 * result is returned without waiting for it.
 */
package com.fennoria.timeline_fragment_impl.timeline.repository

import com.fennoria.core.AppCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.ModernPager
import com.fennoria.domain.PaneInfo
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.timeline_fragment_impl.timeline.merger.MergeResult
import com.fennoria.timeline_fragment_impl.timeline.merger.ModernPagingTweetsMerger

import java.util.LinkedList

import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

import twitter4j.Status
import twitter4j.Twitter

class ModernPagingTweetsRepositoryDelegate(
    val logger: MyLogger,
    val pagerFragmentViewModel: PagerFragmentViewModelImpl
) {
    suspend fun fetchAsync(
        info: PaneInfo,
        pager: ModernPager,
        id: AccountId,
        statusList: LinkedList<ListData>,
        coroutineScope: CoroutineScope,
        fetcher: (twitter: Twitter) -> List<Status>
    ): MergeResult {
        return withContext(Dispatchers.IO) {
            val twitter = Twitter4JUtil.getTwitterInstance(id)
            logger.dd("start")
            // In debug mode the HTTP/2 state is dumped both before and after the fetcher call.
            if (TkConfig.debugMode.value) Twitter4JUtil.dumpHttp2Info(twitter)
            val start = System.currentTimeMillis()
            // The fetcher is a blocking call run on the IO dispatcher; every later step uses the
            // list it returns.
            val fetchedStatusList = fetcher(twitter)
            logger.ddWithElapsedTime(
                "api call end [${info.tabKey}][${fetchedStatusList.size}] elapsed[{elapsed}ms]",
                start
            )
            if (TkConfig.debugMode.value) Twitter4JUtil.dumpHttp2Info(twitter)
            AppCache.getNoRetweetsIdsRepository(id).removeRetweetsInNoRetweetsIds(fetchedStatusList, logger)
            AppCache.getBlocksTweetIdsRepository(id).removeBlockingTweets(fetchedStatusList, logger)
            // Dump info is taken from the fetched list here and handed to the background save
            // below.
            val dumpStatusList = TwitterRepository.gatherStatusDumpInfo(fetchedStatusList)
            logger.ddWithElapsedTime(
                "dumpInfo gathered [${info.tabKey}] elapsed[{elapsed}ms]",
                start
            )
            pagerFragmentViewModel.sendNewComplementTweetIdsEvent(fetchedStatusList)
            val mergeResult = ModernPagingTweetsMerger(logger).merge(
                statusList,
                pager,
                fetchedStatusList
            )
            // The save is launched on Dispatchers.Default and not awaited, so it may still be
            // running after the merge result is returned. A null tabKey throws inside that
            // coroutine, not in fetchAsync.
            coroutineScope.launch(Dispatchers.Default) {
                val repository = TwitterRepository(info.tabKey!!, id, logger)
                repository.saveMergedData(fetchedStatusList, statusList, dumpStatusList)
            }
            logger.dd("done")
            // yield lets other coroutines run and throws if this one was cancelled, before the
            // merge result is returned.
            yield()
            mergeResult
        }
    }
}
