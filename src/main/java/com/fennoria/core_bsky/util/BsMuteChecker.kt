/*
 * Decides whether a Bluesky post or user falls under the app's mute rules, leaving the rule checks
 * to MuteCheckerDelegate. isMutePost reads the shared verdict cache keyed by the post's cid first,
 * then exempts the account's own posts, then checks the author before the text and stores the
 * verdict.
 */
package com.fennoria.core_bsky.util

import com.fennoria.domain.AccountId
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.ScreenName
import com.fennoria.shared_core.SharedAppCache
import com.fennoria.shared_core.usecase.MuteCheckerDelegate
import java.util.Locale
import jp.quasatro.util.MyLogger
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView

/**
 * The app's mute rules (muted users by "@handle", mute words) applied to Bluesky posts and users.
 */
class BsMuteChecker(
    private val logger: MyLogger
) {
    /**
     * Lazy, so a cache hit or the account's own post never builds the delegate.
     */
    private val delegate by lazy { MuteCheckerDelegate(logger) }

    /**
     * The result is cached by the post's cid. The account's own posts are never muted.
     */
    fun isMutePost(post: FeedDefsPostView, myAccountId: AccountId): MuteCheckResult {
        val cid = post.cid
        // A post without a cid skips both the cache read and the write, so its verdict is worked
        // out again on every call.
        if (cid != null) {
            SharedAppCache.sMuteStatusIdCache.get(cid)?.let {
                logger.dd { "mute by cache[POST][$cid][$it]" }
                return it
            }
        }

        if (post.author?.did == myAccountId.rawValue) {
            logger.dd { "do not mute cause it's my post" }
            return MuteCheckResult.None
        }

        // A user mute wins: when both the author and a word hit, the result is User.
        val result = when {
            isMuteUser(post.author) -> MuteCheckResult.User
            isMuteWord(post) -> MuteCheckResult.Word
            else -> MuteCheckResult.None
        }
        if (cid != null) {
            SharedAppCache.sMuteStatusIdCache.put(cid, result)
        }
        return result
    }

    fun isMuteUser(user: ActorDefsProfileViewBasic?): Boolean {
        user ?: return false
        return delegate.isMuteUser(ScreenName(user.handle))
    }

    private fun isMuteWord(post: FeedDefsPostView): Boolean {
        // A record that is no feed post, or has no text, never matches a mute word.
        val text = post.record?.asFeedPost?.text ?: return false
        // Locale.US keeps the upper-casing the same whatever the device's locale.
        return delegate.isMuteWordOfUpperCase(text.uppercase(Locale.US))
    }
}
