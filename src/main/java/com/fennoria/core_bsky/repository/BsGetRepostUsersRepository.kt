/*
 * Fetches the accounts that reposted a given post from the Bluesky getRepostedBy endpoint and
 * returns the response's data. The call is nested in a fixed order: IO dispatcher, then Stats
 * network-usage counting, then LastBlueskyRequestDelegate profiling, then
 * Bsky4JUtil.executeWithAutoRetry.
 */
package com.fennoria.core_bsky.repository

import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetRepostedByRequest
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetRepostedByResponse

class BsGetRepostUsersRepository(
    val accountIdWIN: AccountIdWIN,
    private val logger: MyLogger,
) {
    /**
     * limit and cursor default to null and are copied unchanged into the request, so page size and
     * paging position are left to the caller.
     */
    suspend fun loadAsync(
        postUri: String,
        limit: Int? = null,
        cursor: String? = null,
    ): FeedGetRepostedByResponse {
        logger.dd { "load from API" }
        return withContext(Dispatchers.IO) {
            Stats.useNetworkConnection {
                val tag = "/b/getRepostedBy"
                val tagForGroup = "getRepostedBy"
                val delegate = LastBlueskyRequestDelegate(logger)
                delegate.withProfile(tag, tagForGroup) {
                    // The lambda receives a client for accountIdWIN and only builds the request
                    // and reads .data, so it has no side effects of its own if it is run more than
                    // once.
                    Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                        logger.dd { "uri[$postUri]" }
                        client.bluesky.feed().getRepostedBy(
                            FeedGetRepostedByRequest(client.authProvider).apply {
                                uri = postUri
                                this.limit = limit
                                this.cursor = cursor
                            }
                        ).data
                    }
                }
            }
        }
    }
}
