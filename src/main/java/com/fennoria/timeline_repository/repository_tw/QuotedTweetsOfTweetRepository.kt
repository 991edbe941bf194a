/*
 * Fetches the tweets that quote one tweet, one page at a time, and merges them into the pane's
 * list. fetchAsync builds a TokenPagingTweetsRepositoryDelegate and hands it a lambda that, given
 * a Twitter instance, calls the v2 quote-tweets endpoint under the rate-limit delegate and then
 * looks up full statuses for the returned ids.
 */
package com.fennoria.timeline_repository.repository_tw

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.core.repository.MergeResult
import com.fennoria.shared_api.LastRequestDelegate
import kotlinx.coroutines.CoroutineScope
import jp.quasatro.util.MyLogger
import twitter4j.PaginationToken
import twitter4j.Status
import twitter4j.v2
import java.util.LinkedList

class QuotedTweetsOfTweetRepository(
    private val logger: MyLogger
    , private val lastTwitterRequestDelegate: LastRequestDelegate
    , private val coroutineScope: CoroutineScope
) {
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        maxResults: Int,
        paginationToken: PaginationToken?,
        tabAccountId: AccountId,
        statusList: LinkedList<ListData>
    ): MergeResult<Status> {
        // A new delegate is made on every call, and this class keeps no reference to it between
        // fetches.
        var tokenPagingTweetsRepositoryDelegate = TokenPagingTweetsRepositoryDelegate(logger)
        return tokenPagingTweetsRepositoryDelegate.fetchAsync(
            paneInfo,
            paginationToken,
            tabAccountId,
            statusList,
            coroutineScope,
            lastTwitterRequestDelegate
        )
        { twitter ->
            val statusId = paneInfo.param.statusId!!.toLong()
            // paneInfo.param.statusId must be set; the !! above throws before any request is sent
            // otherwise.
            logger.dd(" quoted tweets fetch start")
            val quotedTweets = lastTwitterRequestDelegate.withProfileRateLimit(
                "/twitter/QUOTED_TWEETS_OF_TWEET",
                "getQuoteTweets"
            ) {
                twitter.v2.getQuoteTweets(
                    statusId,
                    null,
                    maxResults,
                    "retweets",
                    null,
                    paginationToken
                )
            }
            logger.dd(" quoted tweets fetch done")

            // 引用ツイートのidから完全なステータスを取得する
            val statusIds = quotedTweets.tweets.map { it.id }.toLongArray()
            // This statusList shadows the parameter: it holds the looked-up full statuses, not the
            // pane's list.
            val statusList = TwitterRepository.lookupByTweetIds(
                statusIds,
                twitter,
                logger,
                lastTwitterRequestDelegate
            )
            // The lambda returns the statuses with the next page token, which is null when meta or
            // its nextToken is absent.
            Pair(statusList, quotedTweets.meta?.nextToken)
        }
    }
}
