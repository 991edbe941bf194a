/*
 * Follows or unfollows a Misskey user for the given account, then looks the user up again, saves
 * the raw JSON of that lookup to the account cache and returns the user. All three requests run on
 * the IO dispatcher inside the pager fragment's network-loading wrapper, each passed through the
 * view model's request delegate under its endpoint name. Any failure is handed to the view model's
 * exception handler and the method returns null.
 */
package com.fennoria.pf_fediverse.mky_timeline.usecase

import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import misskey4j.api.request.following.FollowingCreateRequest
import misskey4j.api.request.following.FollowingDeleteRequest
import misskey4j.api.request.users.UsersShowSingleRequest
import misskey4j.entity.User

/**
 * mCacheFilename is the cache entry that receives the looked-up user's JSON on every successful
 * call.
 */
class MkyFollowUnfollowUseCase(
    private val f: PagerFragmentImpl,
    private val mCacheFilename: String,
) {
    suspend fun startAsync(targetUserId: String, follow: Boolean, accountIdWIN: AccountIdWIN): User? {
        val logger = f.logger
        logger.dd { "start" }
        // The return inside runCatching leaves the method directly, so the final null is reached
        // only after a caught failure.
        runCatching {
            val result = FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                withContext(Dispatchers.IO) {
                    val misskey = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
                    // A true follow sends following.create and a false one sends following.delete,
                    // both with the same target user id.
                    if (follow) {
                        f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile(null, "following.create") {
                            misskey.following().create(
                                FollowingCreateRequest.builder()
                                    .userId(targetUserId)
                                    .build()
                            )
                            logger.dd { "フォロー" }
                        }
                    } else {
                        f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile(null, "following.delete") {
                            misskey.following().delete(
                                FollowingDeleteRequest.builder()
                                    .userId(targetUserId)
                                    .build()
                            )
                            logger.dd { "フォロー解除" }
                        }
                    }
                    // Give the server a moment to reflect the change before reloading the user
                    delay(500L)
                    val showUserResponse = f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfileRateLimit(null, "users.show") {
                        logger.dd { "lookup target user[${targetUserId}]" }
                        misskey.users().show(UsersShowSingleRequest.builder().userId(targetUserId).build())
                    }
                    val showUserResponseT = showUserResponse.get()
                    val json = showUserResponse.json
                    // If the lookup carries no JSON, json!! throws and the method returns null
                    // even though the follow change was already sent.
                    f.accountCacheFileDataStore.saveAsString(mCacheFilename, json!!)
                    showUserResponseT
                }
            }
            logger.dd { "done" }
            return result
        }.onFailure {
            f.pagerFragmentViewModel.handleException(it)
        }
        return null
    }
}
