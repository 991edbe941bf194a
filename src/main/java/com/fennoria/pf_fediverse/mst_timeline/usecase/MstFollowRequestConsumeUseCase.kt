/*
 * Accepts or rejects one pending Mastodon follow request identified by mUserId, acting as the
 * account in mAccountIdWIN. startAsync runs the work inside the view model's network-loading
 * helper and builds a client on the IO dispatcher. It then hands the client to doAuthorize, which
 * sends the chosen call through lastMastodonRequestDelegate. Errors are logged and rethrown.
 */
package com.fennoria.pf_fediverse.mst_timeline.usecase

import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import mastodon4j.MastodonClient
import mastodon4j.api.exception.MastodonException

class MstFollowRequestConsumeUseCase(
    private val f: PagerFragmentImpl,
    private val mUserId: String,
    private val mAccountIdWIN: AccountIdWIN
) {
    private val logger: MyLogger = f.logger

    /**
     * Never returns false: it either returns true or throws.
     */
    suspend fun startAsync(authorize: Boolean): Boolean {
        logger.dd { "start" }
        try {
            FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                withContext(Dispatchers.IO) {
                    // A new client is built for each call, on the IO dispatcher rather than the
                    // caller's.
                    val mastodonClient = Mastodon4jUtil.getMastodonClient(mAccountIdWIN, logger)
                    doAuthorize(mastodonClient, authorize)
                }
            }
            logger.dd { "done, start after logic" }
            // Gives cancellation a chance to be seen before success is reported.
            yield()

            return true
        } catch (e: MastodonException) {
            logger.w(e)
            yield()
            throw e
        } catch (t: Throwable) {
            logger.ee("catch")
            logger.ee(t)
            throw t
        }
    }

    // Authorizes the follow request when authorize is true, otherwise rejects it
    private suspend fun doAuthorize(client: MastodonClient, authorize: Boolean) {
        if (authorize) {
            f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile(
                "/m/authorizeFollowRequest",
                "postAuthorize"
            ) {
                client.followRequests.postAuthorize(mUserId)
            }
        } else {
            f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile(
                "/m/rejectFollowRequest",
                "postReject"
            ) {
                client.followRequests.postReject(mUserId)
            }
        }
    }
}
