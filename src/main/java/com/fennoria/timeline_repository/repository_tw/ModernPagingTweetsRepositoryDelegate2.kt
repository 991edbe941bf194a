/*
 * Fetches one page of tweets through a caller-supplied fetcher on the IO dispatcher and turns each
 * tweet, with the users, media, referenced tweets and polls it points to, into a TweetWrap. The
 * wraps are merged into the caller's statusList by ModernPagingTweetsMerger2 according to the
 * pager, and that merge result is returned. The raw response JSON is written to an account cache
 * file. The wraps, statusList and JSON are then saved through TwitterRepository, handed to
 * RepositoryUtil with the scope and auto-update mode. The merge duration is stored on
 * lastRequestDelegate.
 */
package com.fennoria.timeline_repository.repository_tw

import com.fennoria.core.repository.MergeResult
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.ModernPager
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.TweetWrap
import com.fennoria.shared_api.LastRequestDelegate
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import com.fennoria.shared_core.util.RepositoryUtil
import com.fennoria.timeline_repository.merger.ModernPagingTweetsMerger2
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import twitter4j.JSONObject
import twitter4j.TweetsResponse
import twitter4j.Twitter
import twitter4j.TwitterObjectFactory
import java.util.LinkedList

class ModernPagingTweetsRepositoryDelegate2(
    private val logger: MyLogger
) {
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        paging: ModernPager,
        tabAccountId: AccountId,
        statusList: LinkedList<ListData>,
        coroutineScope: CoroutineScope,
        lastRequestDelegate: LastRequestDelegate,
        fetcher: suspend (Twitter) -> TweetsResponse
    ): MergeResult<TweetWrap> {
        // The store is keyed to AccountId.DEFAULT, not the tab account, so every call reads and
        // overwrites the same reverse_chronological_timeline.json.
        val dummyDataStore = AccountCacheFileDataStore(AccountId.DEFAULT, "reverse_chronological_timeline.json")

        return withContext(Dispatchers.IO) {
            // The client for the tab's account is passed to fetcher, so the caller decides which
            // endpoint and paging are used.
            val twitter = Twitter4JUtil.getTwitterInstance(tabAccountId)

            logger.dd { "start" }

            // dump all headers (debug mode only)
            if (TkConfig.debugMode) {
                Twitter4JUtil.dumpHttp2Info(twitter)
            }

            // fetch twitter data
            val elapsedForApiCall = System.currentTimeMillis()
            val useDummyData = false
            // With useDummyData set, a cached file rebuilds the response from JSON instead of
            // calling the API. A missing file falls back to fetcher.
            val twTweetsResponse = if (useDummyData) {
                val jsonText = dummyDataStore.loadAsString()
                if (jsonText != null) {
                    logger.dd { "ダミーデータを利用する[jsonText.length=" + jsonText.length + "]" }
                    TweetsResponse(JSONObject(jsonText), false)
                } else {
                    logger.ii("ダミーデータがないのでAPIから取得する")
                    // retrieve api call
                    fetcher.invoke(twitter)
                }
            } else {
                // retrieve api call
                fetcher.invoke(twitter)
            }
            val tweets = twTweetsResponse.tweets
            logger.ddWithElapsedTime(
                "api call end [" + paneInfo.tabKey + "][" + tweets.size + "] elapsed[{elapsed}ms]",
                elapsedForApiCall
            )

            // dump headers dumped while API calling (debug mode only)
            if (TkConfig.debugMode) {
                Twitter4JUtil.dumpHttp2Info(twitter)
            }
            // The JSON chosen here is what gets persisted later. In the API path it is taken from
            // the response and also written to the cache file that the dummy path reads.
            val jsonText = if (useDummyData) {
                // load from file
                dummyDataStore.loadAsString()
            } else {
                // Twitterクラスから欲しいデータを獲得して、保存する
                val jsonText = TwitterObjectFactory.getRawJSON(twTweetsResponse)
                logger.dd { "jsonText.length=" + jsonText?.length }
                dummyDataStore.saveAsString(jsonText!!)
                jsonText
            }
            logger.ddWithElapsedTime("dumpInfo gathered [" + paneInfo.tabKey + "] elapsed[{elapsed}ms]", elapsedForApiCall)

            // ... データ整備 ... (UI非依存)

            val tweetWrapList = arrayListOf<TweetWrap>()
            // fromTweet may return null and such tweets are dropped, so tweetWrapList can be
            // shorter than tweets.
            for (oneTweet in twTweetsResponse.tweets) {
                TweetWrap.fromTweet(oneTweet, twTweetsResponse.usersMap, twTweetsResponse.mediaMap, twTweetsResponse.tweetsMap, twTweetsResponse.pollsMap)
                    ?.let { tweetWrapList.add(it) }
            }

            // 取得データのまとめ
            val startTimeForMerge = System.currentTimeMillis()
            val merger = ModernPagingTweetsMerger2(logger)
            val result = merger.merge(
                statusList,
                paging,
                tweetWrapList
            )

            // Only the merge is timed, not the fetch or conversion, and the result is left on the
            // delegate for the caller.
            lastRequestDelegate.elapsedTimeOfMerge = System.currentTimeMillis() - startTimeForMerge

            // Without JSON text the database save is skipped with a warning, but the merge result
            // is still returned.
            if (jsonText == null) {
                logger.ww("can't save to database because jsonText is null")
            } else {
                RepositoryUtil.runWhenAutoUpdateModeOrLaunch(coroutineScope, lastRequestDelegate.autoUpdateMode) {
                    // The save requires paneInfo.tabKey to be non-null.
                    TwitterRepository(paneInfo.tabKey!!, tabAccountId, logger, lastRequestDelegate).saveMergedTweetWrapData(tweetWrapList, statusList, jsonText)
                }
            }

            logger.dd { "done" }

            // yield throws CancellationException here if the caller's coroutine was cancelled, so
            // a cancelled request never returns its result.
            yield()

            result
        }
    }
}
