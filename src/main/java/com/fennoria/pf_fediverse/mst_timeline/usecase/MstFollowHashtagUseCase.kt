/*
 * Follows, unfollows or checks whether the tab's account follows a hashtag through a Mastodon
 * client. Each request runs on the IO dispatcher inside Stats.useNetworkConnection. The three
 * methods share no state beyond the fragment and its account id, and need no call order.
 */
package com.fennoria.pf_fediverse.mst_timeline.usecase

import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.domain.Stats
import com.fennoria.pf_core.PagerFragmentImpl
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MstFollowHashtagUseCase(
    private val f: PagerFragmentImpl
) {
    private val logger: MyLogger = f.logger

    suspend fun followHashtagAsync(hashtag: String) {
        Stats.useNetworkConnection {
            // The blocking request runs on the IO dispatcher so the suspending caller's thread is
            // not held while it completes.
            withContext(Dispatchers.IO) {
                val mastodonClient = Mastodon4jUtil.getMastodonClient(f.tabAccountIdWIN, logger)
                // The returned value is discarded; only the call's completion matters here.
                mastodonClient.tags.followTag(hashtag).executeAndGetValue()
            }
        }
    }

    suspend fun isFollowingAsync(hashtag: String): Boolean {
        val tag = Stats.useNetworkConnection {
            withContext(Dispatchers.IO) {
                val mastodonClient = Mastodon4jUtil.getMastodonClient(f.tabAccountIdWIN, logger)
                mastodonClient.tags.getTag(hashtag).executeAndGetValue()
            }
        }
        // Following status comes from the tag fetched above, so it reflects the server at request
        // time.
        return tag.following
    }

    suspend fun unfollowHashtagAsync(hashtag: String) {
        Stats.useNetworkConnection {
            withContext(Dispatchers.IO) {
                val mastodonClient = Mastodon4jUtil.getMastodonClient(f.tabAccountIdWIN, logger)
                mastodonClient.tags.unfollowTag(hashtag).executeAndGetValue()
            }
        }
    }
}
