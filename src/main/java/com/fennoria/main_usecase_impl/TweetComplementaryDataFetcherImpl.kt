package com.fennoria.main_usecase_impl

import android.app.Activity
import com.fennoria.core.FennoRiaInterface
import com.fennoria.main_usecase_api.TweetComplementaryDataFetcher

/**
 * Queues tweet ids whose complementary data is to be fetched and fetches them in batches of up to
 * 100 (one v2 tweets lookup) through a fresh TweetComplementaryDataOneTimeFetcher each. Ids whose
 * link could not be complemented come back from the fetch and are queued again.
 */
class TweetComplementaryDataFetcherImpl :
        AbstractAsyncFetcher<Long>(tag = "TweetComplementaryDataFetcher", capacity = 100),
        TweetComplementaryDataFetcher {

    /**
     * How often a tweet was asked for, and when last; kept for the life of the fetcher.
     */
    class ContinuousRequestCount {
        var requestCount = 0
        var lastRequestAt = 0L

        override fun toString(): String = "requestCount=$requestCount, lastRequestAt=$lastRequestAt"
    }

    private val requestCounts = HashMap<Long, ContinuousRequestCount>()

    fun getContinuousRequestCountOf(tweetId: Long): ContinuousRequestCount = synchronized(requestCounts) {
        requestCounts.getOrPut(tweetId) { ContinuousRequestCount() }
    }

    override fun getTargetIdsCount(): Int {
        return ids.size
    }

    override suspend fun oneFetcher(tpi: FennoRiaInterface, list: List<Long>) {
        val retryTweetIds = TweetComplementaryDataOneTimeFetcher(tpi).fetchOneTime(list.toLongArray())
        if (retryTweetIds.isNotEmpty()) {
            reserveIn(tpi, retryTweetIds)
        }
    }

    override fun reserve(activity: Activity, tweetIds: List<Long>) {
        reserveIn(activity, tweetIds)
    }

    override fun reserve(activity: Activity, tweetId: Long) {
        reserveIn(activity, listOf(tweetId))
    }
}
