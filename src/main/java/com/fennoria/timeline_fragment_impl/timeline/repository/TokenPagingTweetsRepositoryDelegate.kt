/*
 * Runs one token-paged timeline fetch on the IO dispatcher. A caller-supplied fetcher loads
 * statuses and the next token. Entries from the no-retweets and block repositories are removed,
 * and the rest are merged into statusList. The database save is launched in the given scope and is
 * not awaited, so fetchAsync returns the merge result before the save finishes.
 */
package com.fennoria.timeline_fragment_impl.timeline.repository

import com.fennoria.core.AppCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.timeline_fragment_impl.timeline.merger.MergeResult
import com.fennoria.timeline_fragment_impl.timeline.merger.TokenPagingTweetsMerger
import java.util.ArrayList
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import twitter4j.PaginationToken
import twitter4j.Status
import twitter4j.Twitter

class TokenPagingTweetsRepositoryDelegate(val logger: MyLogger, val pagerFragmentViewModel: PagerFragmentViewModelImpl) {

    suspend fun fetchAsync(
        info: PaneInfo,
        token: PaginationToken?,
        accountId: AccountId,
        statusList: LinkedList<ListData>,
        coroutineScope: CoroutineScope,
        fetcher: (Twitter) -> Pair<List<Status>, PaginationToken?>,
    ): MergeResult {

        return withContext(Dispatchers.IO) {

            // ------------------------------------------------------------------
            // Twitterインスタンス取得
            val twitter = Twitter4JUtil.getTwitterInstance(accountId)
            logger.dd("start")

            if (TkConfig.debugMode.value) {
                Twitter4JUtil.dumpHttp2Info(twitter)
            }

            // ------------------------------------------------------------------
            // API実行
            val start = System.currentTimeMillis()
            val (fetchedStatuses, nextToken) = fetcher.invoke(twitter)
            // Works on a copy of the fetched list, which every later step filters, merges and
            // saves.
            val newStatuses = ArrayList(fetchedStatuses)
            // Elapsed time is measured from before the fetcher call, so it covers the whole
            // request including any lookups inside the fetcher.
            logger.ddWithElapsedTime("api call end [${info.tabKey}][${newStatuses.size}] elapsed[{elapsed}ms]", start)

            if (TkConfig.debugMode.value) {
                Twitter4JUtil.dumpHttp2Info(twitter)
            }

            // ------------------------------------------------------------------
            // noRetweets/blockingIds チェック
            AppCache.getNoRetweetsIdsRepository(accountId).removeRetweetsInNoRetweetsIds(newStatuses, logger)
            // Filtering happens before dump info, the complement event, merging and saving, so
            // removed tweets reach none of those steps.
            AppCache.getBlocksTweetIdsRepository(accountId).removeBlockingTweets(newStatuses, logger)

            // gather dump info
            val dumpInfoList = TwitterRepository.gatherStatusDumpInfo(newStatuses)
            logger.ddWithElapsedTime("dumpInfo gathered [${info.tabKey}] elapsed[{elapsed}ms]", start)

            // 補完表示ID検出
            pagerFragmentViewModel.sendNewComplementTweetIdsEvent(newStatuses)

            // ------------------------------------------------------------------
            // マージしてタイムライン更新
            val mergeResult = TokenPagingTweetsMerger(logger).merge(statusList, token, newStatuses, nextToken)

            // DB保存
            coroutineScope.launch(Dispatchers.Default) {
                val tabKey = info.tabKey!!
                TwitterRepository(tabKey, accountId, logger).saveMergedData(newStatuses, statusList, dumpInfoList)
            }

            logger.dd("done")

            // Lets other coroutines run and checks for cancellation before the merge result is
            // handed back.
            yield()

            mergeResult
        }
    }
}
