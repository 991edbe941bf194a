/*
 * Sends follow and unfollow requests to Bluesky for one account. Each call is counted by Stats as
 * a network connection, moves to the IO dispatcher, and logs its target. It then runs the request
 * inside a LastBlueskyRequestDelegate profile, labelled with an endpoint path and a name, and lets
 * Bsky4JUtil run it with automatic retry on the account's handle.
 */
package com.fennoria.pf_bsky.profile.repository

import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import work.socialhub.kbsky.api.entity.app.bsky.graph.GraphDeleteFollowRequest
import work.socialhub.kbsky.api.entity.app.bsky.graph.GraphFollowRequest

// Bluesky follow／unfollow
class BsFollowRepository(private val accountIdWIN: AccountIdWIN, private val logger: MyLogger) {
    /**
     * The did becomes the new follow record's subject; the response data is not returned to the
     * caller.
     */
    suspend fun follow(did: String) {
        Stats.useNetworkConnection {
            withContext(Dispatchers.IO) {
                logger.dd { "start[$did]" }
                // A fresh delegate is created on every call rather than shared between requests.
                val delegate = LastBlueskyRequestDelegate(logger)
                delegate.withProfile("/b/follow", "follow") {
                    Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { handle ->
                        handle.bluesky.graph().follow(
                            request = GraphFollowRequest(handle.authProvider).apply {
                                this.subject = did
                            },
                        ).data
                    }
                }
            }
        }
    }

    suspend fun unfollow(followUri: String) {
        Stats.useNetworkConnection {
            withContext(Dispatchers.IO) {
                logger.dd { "start[$followUri]" }
                val delegate = LastBlueskyRequestDelegate(logger)
                delegate.withProfile("/b/deleteFollow", "deleteFollow") {
                    Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { handle ->
                        handle.bluesky.graph().deleteFollow(
                            request = GraphDeleteFollowRequest(handle.authProvider).apply {
                                this.uri = followUri
                                this.rkey = followUri.substringAfterLast("/")
                            },
                        ).data
                    }
                }
            }
        }
    }
}
