/*
 * Loads one page of tweets for a timeline pane and folds it into the list already shown. The
 * caller's fetcher makes the API request. Dump info is built from the raw page, and the page is
 * then filtered in place. The filtered page is merged into statusList through the pager, and
 * saving is run according to the auto-update mode.
 */
package com.fennoria.timeline_repository.repository_tw

import com.fennoria.core.repository.MergeResult
import com.fennoria.core_tw.AppCacheTwitter
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.ModernPager
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.RowType
import com.fennoria.shared_api.LastRequestDelegate
import com.fennoria.shared_core.util.RepositoryUtil
import com.fennoria.timeline_repository.merger.ModernPagingTweetsMerger
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import twitter4j.Status
import twitter4j.Twitter
import java.util.LinkedList

class ModernPagingTweetsRepositoryDelegate(private val logger: MyLogger) {

    /**
     * Runs entirely on Dispatchers.IO and returns the merger's result.
     */
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        pager: ModernPager,
        accountId: AccountId,
        statusList: LinkedList<ListData>,
        coroutineScope: CoroutineScope,
        lastRequestDelegate: LastRequestDelegate,
        fetcher: suspend (twitter: Twitter) -> MutableList<Status>
    ): MergeResult<Status> = withContext(Dispatchers.IO) {
        // The Twitter instance for accountId is passed to fetcher.
        val twitter = Twitter4JUtil.getTwitterInstance(accountId)
        logger.dd { "start" }

        // API コール
        if (TkConfig.debugMode) {
            Twitter4JUtil.dumpHttp2Info(twitter)
        }
        // t stays the base for both elapsed logs, so the dump-info log shows time since before the
        // API call.
        val t = System.currentTimeMillis()
        // The list must be mutable because both filters below remove entries from it.
        val fetchedList = fetcher(twitter)
        logger.ddWithElapsedTime("api call end [${paneInfo.tabKey}][${fetchedList.size}] elapsed[{elapsed}ms]", t)
        if (TkConfig.debugMode) {
            Twitter4JUtil.dumpHttp2Info(twitter)
        }

        // statusDumpInfo を生成
        val statusDumpInfoList = TwitterRepository.gatherStatusDumpInfo(fetchedList)
        // Dump info is gathered before filtering, so it also covers tweets that are removed next.
        logger.ddWithElapsedTime("dumpInfo gathered [${paneInfo.tabKey}] elapsed[{elapsed}ms]", t)

        // フィルタリング
        // リツイートなしユーザーのリツイートを排除
        val noRetweetsRepository = AppCacheTwitter.getTwNoRetweetsIdsRepository(accountId)
        // Both filters edit fetchedList itself, so the merge and the save only see tweets that
        // passed.
        noRetweetsRepository.removeRetweetsInNoRetweetsIdsTo(fetchedList, logger)
        // ブロックしたユーザーのツイートを排除
        val blocksTweetIdsRepository = AppCacheTwitter.getTwBlocksTweetIdsRepository(accountId)
        blocksTweetIdsRepository.removeBlockingTweetsTo(fetchedList, logger)

        // チャンクマージを試行
        val startTimeForMerge = System.currentTimeMillis()
        val mergeResult = ModernPagingTweetsMerger(logger).merge(statusList, pager, fetchedList)
        // Only the merge step is timed here and stored on lastRequestDelegate.
        lastRequestDelegate.elapsedTimeOfMerge = System.currentTimeMillis() - startTimeForMerge

        // DB保存
        RepositoryUtil.runWhenAutoUpdateModeOrLaunch(coroutineScope, lastRequestDelegate.autoUpdateMode) {
            // JSON保存あり
            TwitterRepository(paneInfo.tabKey!!, accountId, logger, lastRequestDelegate).saveMergedData(fetchedList, statusList, statusDumpInfoList, RowType.STATUS)
        }

        logger.dd { "done" }

        // yield lets cancellation of the calling coroutine take effect before the result is
        // returned.
        yield()
        mergeResult
    }

}
