/*
 * Follows or unfollows a user by screen name for one account, then caches the returned profile as
 * JSON. The API call runs on the IO dispatcher inside FragmentCoroutineUtil.networkLoading, and
 * each call is passed to lastTwitterRequestDelegate.withProfile under its operation name. Any
 * Throwable is logged and handed to the fragment's common error message, and the caller then gets
 * null.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.usecase

import com.fennoria.core.util.CoreProfileUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenName
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.TwitterObjectFactory
import twitter4j.User

class FollowUnfollowUseCase(private val f: PagerFragmentImpl) {
    suspend fun startAsync(screenName: ScreenName, follow: Boolean, accountId: AccountId): User? {
        val logger = f.logger
        logger.dd("start")
        try {
            val result = FragmentCoroutineUtil.networkLoading(f) {
                withContext(Dispatchers.IO) {
                    val twitter4JUtil = Twitter4JUtil.getTwitterInstance(accountId)
                    // The follow flag picks the API call: true calls createFriendship, false calls
                    // destroyFriendship, both with the raw screen name.
                    val result = if (follow) {
                        f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(null, "createFriendship") {
                            twitter4JUtil.createFriendship(screenName.rawValue)
                        }
                    } else {
                        f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(null, "destroyFriendship") {
                            twitter4JUtil.destroyFriendship(screenName.rawValue)
                        }
                    }
                    // Cache the updated profile JSON
                    result?.let {
                        val saveFilename = CoreProfileUtil.makeTwitterProfileJsonFilename(screenName)
                        val json = TwitterObjectFactory.getRawJSON(it)
                        f.accountCacheFileDataStore.saveAsString(saveFilename, json)
                    }
                    result
                }
            }
            logger.dd("done")
            return result
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            // The error is only logged and shown; it does not propagate, so the method falls
            // through to return null.
            FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
        }
        // Null here means the request failed, but it can also come from the success path if the
        // API call returned no user.
        return null
    }
}
