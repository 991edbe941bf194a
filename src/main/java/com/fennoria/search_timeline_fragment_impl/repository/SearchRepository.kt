/*
 * Runs a Twitter search for one timeline pane and folds the hits into that pane's existing list.
 * fetchAsync calls the search endpoint through the pager view model's rate-limited request
 * wrapper. It then optionally keeps only first retweets, drops tweets by blocked users and
 * announces the remaining tweets for complementing. Finally it merges them into statusList with
 * SearchDataMerger, starts saving the raw results in a separate block and returns the merge
 * result.
 */
package com.fennoria.search_timeline_fragment_impl.repository

import androidx.lifecycle.u0_2

import com.fennoria.core.AppCache
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.db_api.listdata.ListData
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragmentViewModelImpl
import com.fennoria.timeline_fragment_impl.timeline.merger.MergeResult
import com.fennoria.timeline_fragment_impl.timeline.merger.SearchDataMerger
import com.fennoria.timeline_fragment_impl.timeline.repository.TwitterRepository

import java.util.LinkedList

import jp.quasatro.util.MyLogger

import twitter4j.Query
import twitter4j.Status

import wb.a1_2
import wb.h_2
import wb.u2_2

class SearchRepository(
    private val logger: MyLogger,
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    private val mainActivityViewModel: MainActivityViewModelImpl,
    private val viewModel: TimelineFragmentViewModelImpl,
) {
    /**
     * Read once at construction, so every fetch uses the account the tab had when this repository
     * was created.
     */
    private val tabAccountId = pagerFragmentViewModel.getTabAccountId()

    suspend fun fetchAsync(
        query: Query,
        statusList: LinkedList<ListData>,
    ): MergeResult = h_2.g(a1_2.a()) {
        val twitter = Twitter4JUtil.getTwitterInstance(tabAccountId)

        // API: 検索
        val paneInfo = pagerFragmentViewModel.getPaneInfo()
        val result = pagerFragmentViewModel.requestWithProfileRateLimit("/twitter/${paneInfo.getType()}", "search") {
            twitter.search(query)
        }
        // The wrapper can return null, and that case becomes an exception, so callers never get a
        // merge for a search that produced no result.
        if (result == null) {
            logger.ii("result is null")
            throw IllegalArgumentException("query result is null")
        }
        logger.dd("result[" + result.tweets.size + "]")

        // 保存用のダンプ情報を収集しておく
        val dumpInfo = TwitterRepository.gatherStatusDumpInfo(result.tweets)
        logger.dd("dumpInfo gathered elapsed")
        // 一枚目以外RTを除外
        val fetchTweets =
            if (pagerFragmentViewModel.getPaneType().isFirstRTOnlyModeAvailable() && viewModel.mShowFirstRTOnlyMode) {
                viewModel.firstRTOnlyModeDelegate.removeNonFirstRTs(result.tweets, logger)
            } else {
                result.tweets
            }

        // ブロックユーザーのツイートは除外する
        val blocksUserIdsRepository = AppCache.getBlocksUserIdsRepository(tabAccountId)
        val tweetsWithoutBlockUsers = mutableListOf<Status>()
        for (status in fetchTweets) {
            // A tweet with no user is checked as user id -1.
            val blocking = blocksUserIdsRepository.isBlocking(status.user?.id ?: -1L)

            if (blocking) {
                logger.dd("ブロックユーザーのツイートなので除去する[@" + status.user?.screenName + "]")
            }
            if (!blocking) {
                tweetsWithoutBlockUsers.add(status)
            }
        }

        // 補完用ツイートIDのイベントを送る
        pagerFragmentViewModel.sendNewComplementTweetIdsEvent(tweetsWithoutBlockUsers)

        // マージ
        val mergeResult = SearchDataMerger(logger).merge(statusList, query, tweetsWithoutBlockUsers, result.nextQuery())

        // 保存 add data start
        h_2.d(u0_2.a(pagerFragmentViewModel), a1_2.a()) {
            val ins = TwitterRepository(paneInfo.getTabKey(), tabAccountId, logger)
            // Saves the unfiltered result.tweets with the dump info gathered from that same list.
            ins.saveMergedData(result.tweets, statusList, dumpInfo)
        }
        logger.dd("done")

        u2_2.a()

        mergeResult
    }

}
