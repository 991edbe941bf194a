package com.fennoria.pf_tw.conversation.repository

import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.pf_tw.conversation.TwConversationTimelineFragment
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import twitter4j.Status
import twitter4j.TwitterException
import twitter4j.cursor
import twitter4j.graphql

/**
 * One page of the conversation around a tweet (the GraphQL TweetDetail of the tab's account), from
 * the cursor of the page before (null: the first page).
 */
class TweetDetailDataStore(
    private val f: TwConversationTimelineFragment,
    private val targetStatusId: Long,
    private val cursor: String?,
) {
    private val logger = f.logger

    /**
     * The tweets, the error message when the fetch failed (the tweets are null then) and the
     * cursor of the next page (null: no further page).
     */
    suspend fun fetchAsync(): Triple<List<Status>?, String?, String?> {
        val pagerFragmentViewModel = f.pagerFragmentViewModel
        return try {
            val response = CoroutineUtil.withNetworkContext {
                val twitter = Twitter4JUtil.getTwitterInstance(f.tabAccountId)
                pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile("/twitter/TweetDetail", "getTweetDetail") {
                    TPTwitterAPIGate(logger).call("graphql.getTweetDetail") {
                        twitter.graphql.getTweetDetail(targetStatusId, cursor)
                    }
                }
            }
            Triple(response.tweets, null, response.nextQuery?.cursor)
        } catch (e: TwitterException) {
            logger.ee(e)
            Triple(null, e.message, null)
        }
    }
}
