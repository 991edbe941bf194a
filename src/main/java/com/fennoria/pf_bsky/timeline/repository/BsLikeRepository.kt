/*
 * Sends Bluesky like and unlike requests on behalf of one account. Both suspend methods wrap their
 * call the same way: a network-connection stats scope, a switch to the IO dispatcher, a debug log,
 * a profiled section labelled with an endpoint path and name, and then a retrying client call. The
 * response data is the block's last value, but neither method returns it, so callers get Unit.
 */
package com.fennoria.pf_bsky.timeline.repository

import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedDeleteLikeRequest
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedLikeRequest
import work.socialhub.kbsky.model.com.atproto.repo.RepoStrongRef

class BsLikeRepository(private val accountIdWIN: AccountIdWIN, private val logger: MyLogger) {

    suspend fun like(cid: String, uri: String) {
        Stats.useNetworkConnection {
            withContext(Dispatchers.IO) {
                logger.dd { "start[$cid], [$uri]" }

                LastBlueskyRequestDelegate(logger).withProfile(
                    "/b/like",
                    "like"
                ) {
                    Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                        val ref = RepoStrongRef(uri, cid)

                        val feed = client.bluesky.feed()
                        val input = FeedLikeRequest(client.authProvider)
                        input.subject = ref
                        feed.like(input).data
                    }
                }
            }
        }
    }

    /**
     * likeUri identifies the like record to delete, not the post that was liked.
     */
    suspend fun unlike(likeUri: String) {
        Stats.useNetworkConnection {
            withContext(Dispatchers.IO) {
                logger.dd { "start[$likeUri]" }

                LastBlueskyRequestDelegate(logger).withProfile(
                    "/b/deleteLike",
                    "deleteLike"
                ) {
                    Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                        val feed = client.bluesky.feed()
                        val input = FeedDeleteLikeRequest(client.authProvider)
                        input.uri = likeUri
                        feed.deleteLike(input).data
                    }
                }
            }
        }
    }
}
