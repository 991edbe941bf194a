/*
 * Adds or removes one emoji reaction on a status for the account given by accountIdWIN, inside the
 * fragment's network-loading wrapper. startAsync gets a client for that account in the context
 * returned by d1_2.a() and passes it to doReaction. doReaction chooses put or delete from
 * addReaction. Success returns true, and any failure is logged and rethrown.
 */
package com.fennoria.pf_mst_timeline_fragment.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.pf_mst_timeline_fragment.MstTimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import df.d1_2
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException

class MstEmojiReactionUseCase(
    private val f: MstTimelineFragment,
    val status: Status,
    val emojiName: String,
    private val addReaction: Boolean,
    val accountIdWIN: AccountIdWIN,
) {
    val logger = f.logger

    /**
     * The result is true only when the request completes without throwing. It never returns false,
     * so callers must handle exceptions themselves.
     */
    suspend fun startAsync(): Boolean {
        logger.dd("start")
        return try {
            FragmentCoroutineUtil.networkLoading(f) {
                withContext(d1_2.a()) {
                    val mastodonClient = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)
                    doReaction(mastodonClient)
                }
            }
            logger.dd("done, start after logic")
            yield()

            true
        } catch (e: MastodonException) {
            logger.w(e)
            yield()
            throw e
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }

    private suspend fun doReaction(mastodonClient: MastodonClient) {
        // Both branches use the id from getBoostedStatusOrStatus() and emojiName. They differ only
        // in the put or delete call and the path and name given to withProfile.
        if (addReaction) {
            f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile("/m/putEmojiReaction", "putEmojiReaction") {
                mastodonClient.statuses.putEmojiReaction(
                    status.getBoostedStatusOrStatus().id,
                    emojiName
                )
            }
        } else {
            f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile("/m/deleteEmojiReaction", "deleteEmojiReaction") {
                mastodonClient.statuses.deleteEmojiReaction(
                    status.getBoostedStatusOrStatus().id,
                    emojiName
                )
            }
        }
    }
}
