/*
 * Sets or clears the pinned post on an account's Bluesky profile by sending a profile update. Both
 * methods run inside Stats.useNetworkConnection and switch to the IO dispatcher. Each wraps its
 * call in LastBlueskyRequestDelegate.withProfile under its own path label. The request itself goes
 * through Bsky4JUtil.executeWithAutoRetry for accountIdWIN.
 */
package com.fennoria.pf_bsky.timeline.repository

import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import work.socialhub.kbsky.api.entity.app.bsky.actor.ActorUpdateProfileRequest
import work.socialhub.kbsky.model.com.atproto.repo.RepoStrongRef

/**
 * accountIdWIN is passed to every retry call, so it decides which account's profile is changed.
 */
class BsPinRepository(val accountIdWIN: AccountIdWIN, val logger: MyLogger) {
    suspend fun unpin() {
        Stats.useNetworkConnection {
            withContext(Dispatchers.IO) {
                logger.dd { "start" }

                val delegate = LastBlueskyRequestDelegate(logger)
                // clearPinnedPost = true asks the server to remove the pin, so no post reference
                // is sent.
                delegate.withProfile("/b/unpin", "unpin") {
                    Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                        client.bluesky.actor().updateProfile(
                            ActorUpdateProfileRequest(auth = client.authProvider, clearPinnedPost = true)
                        )
                    }
                }
            }
        }
    }

    suspend fun pin(cid: String, uri: String) {
        Stats.useNetworkConnection {
            withContext(Dispatchers.IO) {
                logger.dd { "start[$cid], [$uri]" }

                val delegate = LastBlueskyRequestDelegate(logger)
                delegate.withProfile("/b/pin", "pin") {
                    // The strong reference pairs the record uri with its cid, the content hash of
                    // that exact version of the post.
                    Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                        client.bluesky.actor().updateProfile(
                            ActorUpdateProfileRequest(
                                auth = client.authProvider,
                                pinnedPost = RepoStrongRef(uri = uri, cid = cid)
                            )
                        )
                    }
                }
            }
        }
    }
}
