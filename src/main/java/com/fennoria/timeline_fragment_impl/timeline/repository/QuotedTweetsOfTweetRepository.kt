/*
 * Fetches one page of tweets that quote a given tweet and hands it to the shared token-paging
 * flow. The fetcher lambda calls the v2 quote-tweets endpoint, turns the returned ids into Status
 * objects and pairs them with the next page token. TokenPagingTweetsRepositoryDelegate then
 * filters, merges and saves them.
 */
package com.fennoria.timeline_fragment_impl.timeline.repository

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.timeline_fragment_impl.timeline.merger.MergeResult
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import twitter4j.PaginationToken
import twitter4j.v2

class QuotedTweetsOfTweetRepository(
    private val logger: MyLogger,
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
) {
    suspend fun fetchAsync(
        info: PaneInfo,
        maxResultsNum: Int,
        token: PaginationToken?,
        accountId: AccountId,
        statusList: LinkedList<ListData>,
    ): MergeResult {
        // A new delegate is built per call. The same token is used for the API request and is also
        // passed to the merge step.
        return TokenPagingTweetsRepositoryDelegate(logger, pagerFragmentViewModel).fetchAsync(
            info,
            token,
            accountId,
            statusList,
            pagerFragmentViewModel.viewModelScope,
            { twitter ->
                val tweetId = info.param.statusId

                pagerFragmentViewModel.firebaseAnalyticsSelectItem("/twitter/QUOTED_TWEETS_OF_TWEET")

                logger.dd(" quoted tweets fetch start")
                val res = pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit("getQuoteTweets") {
                    // Retweets are excluded by the server, and at most maxResultsNum quoting
                    // tweets are requested.
                    twitter.v2.getQuoteTweets(tweetId, maxResults = maxResultsNum, exclude = "retweets", paginationToken = token)
                }
                logger.dd(" quoted tweets fetch done")

                // Look up the quoting tweets as Status objects by their ids
                val lookupFieldsList = res.tweets.map { it.id }.toLongArray()
                val statuses = TwitterRepository.lookupByTweetIds(lookupFieldsList, twitter, logger, pagerFragmentViewModel.lastTwitterRequestDelegate)
                // If meta or its nextToken is absent, the pair carries null as the next token, and
                // the merger receives that null.
                Pair(statuses, res.meta?.nextToken)
            }
        )
    }
}
