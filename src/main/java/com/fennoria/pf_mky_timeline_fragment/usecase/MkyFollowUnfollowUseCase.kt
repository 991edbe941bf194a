/*
 * Follows or unfollows a Misskey user for one account, then re-fetches that user's profile, caches
 * its raw JSON and returns the parsed user. The whole sequence runs on the IO dispatcher inside
 * FragmentCoroutineUtil.networkLoading, so the follow call, the pause and the lookup happen
 * strictly in order. Anything thrown along the way is logged and reported through the fragment,
 * and the caller receives null.
 */
package com.fennoria.pf_mky_timeline_fragment.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Misskey4jUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import misskey4j.api.request.following.FollowingCreateRequest
import misskey4j.api.request.following.FollowingDeleteRequest
import misskey4j.api.request.users.UsersShowSingleRequest
import misskey4j.entity.User

class MkyFollowUnfollowUseCase(
    private val f: PagerFragmentImpl,
    private val mCacheFilename: String
) {
    /**
     * The follow flag picks which request is sent; the user returned afterwards comes from the
     * users.show lookup, not from the follow or unfollow call.
     */
    suspend fun startAsync(targetUserId: String, follow: Boolean, accountIdWIN: AccountIdWIN): User? {
        val logger = f.logger
        logger.dd("start")
        try {
            val response = FragmentCoroutineUtil.networkLoading(f) {
                withContext(Dispatchers.IO) {
                    val misskey = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)

                    if (follow) {
                        // フォロー
                        f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile(null, "following.create") {
                            misskey.following().create(FollowingCreateRequest.builder().userId(targetUserId).build())
                            logger.dd("フォロー")
                        }
                    } else {
                        // フォロー解除
                        f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile(null, "following.delete") {
                            misskey.following().delete(
                                FollowingDeleteRequest.builder().userId(targetUserId).build())
                            logger.dd("フォロー解除")
                        }
                    }

                    // 少し待ってから対象ユーザーの状態を取得する
                    delay(500)

                    val response = f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfileRateLimit(null, "users.show") {
                        logger.dd("lookup target user[$targetUserId]")
                        val request = UsersShowSingleRequest.builder().
                        userId(targetUserId)
                        .build()

                        misskey.users().show(request)
                    }

                    // Both the parsed user and its raw JSON come from the same lookup response, so
                    // the cached text matches what is returned; a null JSON body throws here and
                    // ends in the catch.
                    val user = response.get()
                    val responseText = response.json
                    f.accountCacheFileDataStore.saveAsString(mCacheFilename, responseText!!)
                    user
                }
            }
            logger.dd("done")
            return response
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            // The error is shown, and the method then falls through to return null rather than
            // rethrowing.
            FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
        }
        return null
    }
}
