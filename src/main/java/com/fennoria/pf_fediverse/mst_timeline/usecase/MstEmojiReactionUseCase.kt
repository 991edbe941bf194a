/*
 * Adds or removes one emoji reaction on a Mastodon status for one account. startAsync runs the
 * request inside the pager view model's network-loading wrapper on the IO dispatcher, builds a
 * client for the account, and hands it to doReaction. doReaction picks the call from the
 * addReaction flag. Success returns true, and every failure is logged and rethrown.
 */
package com.fennoria.pf_fediverse.mst_timeline.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException

class MstEmojiReactionUseCase(
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    private val status: Status,
    private val emojiName: String,
    private val addReaction: Boolean,
    private val accountIdWIN: AccountIdWIN
) {
    private val logger: MyLogger = pagerFragmentViewModel.logger

    suspend fun startAsync(): Boolean {

        logger.dd { "start" }

        try {
            // ネットワークアクセス
            FragmentCoroutineUtil.networkLoading(pagerFragmentViewModel, block = {
                withContext(Dispatchers.IO) {
                    val mastodonClient = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)

                    // リアクション or リアクション取り消し
                    doReaction(mastodonClient)
                }
            })
            logger.dd { "done, start after logic" }

            // yield throws if the coroutine was cancelled, so a cancelled caller gets an exception
            // rather than true.
            yield()
            return true

        } catch (e: MastodonException) {
            logger.w(e)
            // MastodonException is logged only as a warning, then checked for cancellation before
            // rethrowing.
            yield()
            throw e
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }

    private suspend fun doReaction(client: MastodonClient) {
        // Both branches target the id from getBoostedStatusOrStatus and run inside withProfile,
        // under separate labels for put and delete.
        if (addReaction) {
            // リアクション
            pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile("/m/putEmojiReaction", "putEmojiReaction") {
                client.statuses.putEmojiReaction(status.getBoostedStatusOrStatus().id, emojiName)
            }
        } else {
            // リアクション取り消し
            pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile("/m/deleteEmojiReaction", "deleteEmojiReaction") {
                client.statuses.deleteEmojiReaction(status.getBoostedStatusOrStatus().id, emojiName)
            }
        }
    }
}
