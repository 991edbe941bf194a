/*
 * Fetches one page of the users who liked the post at postUri, for the account given by
 * accountIdWIN, through the kbsky feed API. The call runs on the IO dispatcher and is nested
 * inside Stats.useNetworkConnection, a LastBlueskyRequestDelegate profile labelled "/b/getLikes",
 * and Bsky4JUtil.executeWithAutoRetry, which supplies the client.
 */
package com.fennoria.core_bsky.repository

import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetLikesRequest
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetLikesResponse

class BsGetLikedUsersRepository(
    private val accountIdWIN: AccountIdWIN,
    private val logger: MyLogger,
) {

    // 投稿にいいねしたユーザー一覧を取得する
    suspend fun loadAsync(postUri: String, limit: Int? = null, cursor: String? = null): FeedGetLikesResponse {
        logger.dd { "load from API" }
        // The network call runs on Dispatchers.IO so the caller's thread is not blocked.
        val gotData = withContext(Dispatchers.IO) {
            Stats.useNetworkConnection {
                LastBlueskyRequestDelegate(logger).withProfile("/b/getLikes", "getLikes") {
                    Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                        logger.dd { "uri[$postUri]" }
                        val api = client.bluesky.feed()
                        // postUri picks the post; limit and cursor are copied through unchanged,
                        // so null defaults stay null.
                        val request = FeedGetLikesRequest(client.authProvider).apply {
                            this.uri = postUri
                            this.limit = limit
                            this.cursor = cursor
                        }
                        // Only the response's data leaves the nested blocks and is returned as
                        // gotData.
                        api.getLikes(request).data
                    }
                }
            }
        }
        return gotData
    }
}
