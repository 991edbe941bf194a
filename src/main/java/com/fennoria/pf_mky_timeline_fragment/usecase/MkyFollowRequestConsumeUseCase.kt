/*
 * Accepts or rejects a pending follow request from the user mUserId on a Misskey account.
 * startAsync runs the work inside FragmentCoroutineUtil.networkLoading on the dispatcher from
 * d1_2.a(). There it gets a Misskey client for mAccountIdWIN and passes it to doAuthorize, which
 * sends the accept or reject call. Errors are logged and rethrown.
 */
package com.fennoria.pf_mky_timeline_fragment.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Misskey4jUtil
import df.d1_2
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.api.request.following.FollowingRequestsAcceptRequest
import misskey4j.api.request.following.FollowingRequestsRejectRequest

class MkyFollowRequestConsumeUseCase(
    private val f: TimelineFragment,
    val mUserId: String,
    val mAccountIdWIN: AccountIdWIN
) {
    val logger = f.logger

    /**
     * True sends an accept request and false a reject request. Each call runs inside
     * lastMastodonRequestDelegate.withProfile under its own path and label strings.
     */
    suspend fun doAuthorize(misskey: Misskey, authorize: Boolean) {
        val lastMastodonRequestDelegate = f.pagerFragmentViewModel.lastMastodonRequestDelegate
        if (authorize) {
            lastMastodonRequestDelegate.withProfile(
                "/mk/authorizeFollowRequest",
                "acceptRequest"
            ) {
                val request = FollowingRequestsAcceptRequest.builder().userId(mUserId).build()
                misskey.following().acceptRequest(request)
            }
        } else {
            lastMastodonRequestDelegate.withProfile(
                "/mk/rejectFollowRequest",
                "rejectRequest"
            ) {
                val request = FollowingRequestsRejectRequest.builder().userId(mUserId).build()
                misskey.following().rejectRequest(request)
            }
        }
    }

    /**
     * Returns true only on success. Every error is logged and rethrown, so callers never get
     * false.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun startAsync(authorize: Boolean): Boolean {
        logger.dd("start")
        try {
            FragmentCoroutineUtil.networkLoading(f) {
                withContext(d1_2.a()) {
                    val misskey = Misskey4jUtil.getMisskeyInstance(mAccountIdWIN, logger)
                    doAuthorize(misskey, authorize)
                }
            }
            logger.dd("done, start after logic")
            // let other coroutines run before the caller continues
            yield()
            return true
        } catch (e: MisskeyException) {
            logger.w(e)
            // MisskeyException yields before rethrowing, as success does; other throwables rethrow
            // without yielding.
            yield()
            throw e
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }

}
