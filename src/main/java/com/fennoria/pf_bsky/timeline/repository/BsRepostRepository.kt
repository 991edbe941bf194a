/*
 * Sends Bluesky repost and repost-deletion requests for one account through the kbsky feed API.
 * Both methods take the same path: Stats.useNetworkConnection wraps the work, it moves to the IO
 * dispatcher and is logged, LastBlueskyRequestDelegate labels it, and
 * Bsky4JUtil.executeWithAutoRetry supplies the client that sends the request. The account is fixed
 * at construction.
 */
package com.fennoria.pf_bsky.timeline.repository

import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedDeleteRepostRequest
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedRepostRequest
import work.socialhub.kbsky.model.com.atproto.repo.RepoStrongRef

class BsRepostRepository(
    private val accountIdWIN: AccountIdWIN,
    private val logger: MyLogger
) {

    /**
     * Deletes the repost record whose URI is repostUri and returns nothing to the caller.
     */
    suspend fun deleteRepost(repostUri: String) {
        Stats.useNetworkConnection {
            // Runs the blocking network call on the IO dispatcher instead of the caller's thread.
            withContext(Dispatchers.IO) {
                logger.dd { "start[$repostUri]" }
                LastBlueskyRequestDelegate(logger).withProfile("/b/deleteRepost",
                    "deleteRepost") {
                    Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                        val request = client.bluesky.feed().deleteRepost(
                            FeedDeleteRepostRequest(client.authProvider).apply {
                                this.uri = repostUri
                            }
                        ).data
                    }
                }
            }
        }
    }

    /**
     * Reposts the record named by uri and cid.
     */
    suspend fun repost(cid: String, uri: String) {
        Stats.useNetworkConnection {
            withContext(Dispatchers.IO) {
                logger.dd { "start[$cid], [$uri]" }
                LastBlueskyRequestDelegate(logger).withProfile("/b/repost", "repost") {
                    // The strong reference needs both values because the cid pins one exact
                    // version of the record at uri.
                    Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                        val ref = RepoStrongRef(
                            uri,
                            cid,
                        )
                        client.bluesky.feed().repost(
                            FeedRepostRequest(client.authProvider).apply {
                                this.subject = ref
                            }
                        ).data
                    }
                }
            }
        }
    }
}
