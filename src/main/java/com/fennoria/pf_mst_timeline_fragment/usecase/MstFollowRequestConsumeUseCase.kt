/*
 * Accepts or rejects one pending Mastodon follow request for mUserId using the mAccountIdWIN
 * account. startAsync builds the client inside the fragment's network-loading wrapper on a
 * background dispatcher, then doAuthorize calls the matching endpoint; failures are logged and
 * rethrown.
 */
package com.fennoria.pf_mst_timeline_fragment.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Mastodon4jUtil

import jp.quasatro.util.MyLogger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

import mastodon4j.MastodonClient
import mastodon4j.api.exception.MastodonException

class MstFollowRequestConsumeUseCase(
    private val f: TimelineFragment,
    private val mUserId: String,
    private val mAccountIdWIN: AccountIdWIN
) {
    private val logger: MyLogger = f.logger

    /**
     * Returns true on success and otherwise throws, so it never returns false.
     */
    suspend fun startAsync(authorize: Boolean): Boolean {
        logger.dd("start")
        try {
            FragmentCoroutineUtil.networkLoading(f) {
                withContext(Dispatchers.Default) {
                    val client = Mastodon4jUtil.getMastodonClient(mAccountIdWIN, logger)
                    doAuthorize(client, authorize)
                }
            }
            logger.dd("done, start after logic")
            // yield lets a pending cancellation surface here as CancellationException.
            yield()
            return true
        } catch (e: MastodonException) {
            logger.w(e)
            yield()
            throw e // 再スロー
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e // 再スロー
        }
    }

    /**
     * true calls postAuthorize and false calls postReject, each wrapped by withProfile with its
     * own label pair.
     */
    private suspend fun doAuthorize(client: MastodonClient, authorize: Boolean) {
        if (authorize) {
            f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile("/m/authorizeFollowRequest", "postAuthorize") {
                client.getFollowRequests().postAuthorize(mUserId)
            }
        } else {
            f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile("/m/rejectFollowRequest", "postReject") {
                client.getFollowRequests().postReject(mUserId)
            }
        }
    }
}
