/*
 * Accepts or rejects one pending follow request from the user given by mUserId, on the Misskey
 * account chosen by mAccountIdWIN. startAsync runs the API call on the IO dispatcher inside the
 * pager view model's networkLoading wrapper, and doAuthorize picks the accept or reject endpoint.
 */
package com.fennoria.pf_fediverse.mky_timeline.usecase

import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.api.request.following.FollowingRequestsAcceptRequest
import misskey4j.api.request.following.FollowingRequestsRejectRequest

/**
 * Misskey フォローリクエスト消費処理クラス
 *
 *  承認・拒否処理
 */
class MkyFollowRequestConsumeUseCase(
    private val f: LegacyTimelineFragment,
    private val mUserId: String,
    private val mAccountIdWIN: AccountIdWIN
) {

    private val logger = f.logger

    /**
     * Returns true only on success; every failure is logged and rethrown, so callers never receive
     * false.
     */
    suspend fun startAsync(authorize: Boolean): Boolean {
        @Suppress("TooGenericExceptionCaught")
        try {
            logger.dd { "start" }
            FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                withContext(Dispatchers.IO) {
                    // A Misskey client is obtained on every call rather than cached.
                    val misskey = Misskey4jUtil.getMisskeyInstance(mAccountIdWIN, logger)
                    doAuthorize(misskey, authorize)
                }
            }
            logger.dd { "done, start after logic" }
            // Yields before reporting success, so cancellation is checked after the network call.
            yield()
            return true
        } catch (e: MisskeyException) {
            // Misskey API errors are logged as warnings, other throwables as errors; both still
            // propagate.
            logger.w(e)
            yield()
            throw e
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }

    private suspend fun doAuthorize(misskey: Misskey, authorize: Boolean) {
        // false selects reject, true selects accept; each call is wrapped in withProfile under its
        // own endpoint label.
        if (authorize.not()) {
            // rejectRequest
            f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile("/mk/rejectFollowRequest", "rejectRequest") {
                misskey.following().rejectRequest(FollowingRequestsRejectRequest.builder().userId(mUserId).build())
            }
        } else {
            // acceptRequest
            f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile("/mk/authorizeFollowRequest", "acceptRequest") {
                misskey.following().acceptRequest(
                    FollowingRequestsAcceptRequest.builder().userId(mUserId).build()
                )
            }
        }
    }
}
