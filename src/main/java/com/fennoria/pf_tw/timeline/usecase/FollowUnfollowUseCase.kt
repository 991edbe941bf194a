/*
 * Follows or unfollows a screen name for one account on the IO dispatcher, then saves the returned
 * user's raw JSON into the account cache. The network work runs inside
 * FragmentCoroutineUtil.networkLoading on the fragment's view model. Each request is wrapped by
 * lastTwitterRequestDelegate.withProfile and a TPTwitterAPIGate call labelled with the endpoint
 * name. Any throwable goes to the view model's handleException, and the method then returns null.
 */
package com.fennoria.pf_tw.timeline.usecase

import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.core_tw.util.v1
import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenName
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.core.util.CoreProfileUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.TwitterObjectFactory
import twitter4j.User

class FollowUnfollowUseCase(private val f: PagerFragmentImpl) {

    suspend fun startAsync(screenName: ScreenName, follow: Boolean, accountId: AccountId): User? {
        val logger = f.logger
        logger.dd { "start" }
        try {
            val userObj = FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                withContext(Dispatchers.IO) {
                    val twitter = Twitter4JUtil.getTwitterInstance(accountId)
                    // When follow is false this calls destroyFriendship, and when it is true it
                    // calls createFriendship.
                    val userObj = if (!follow) {
                        f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(null, "destroyFriendship") {
                            TPTwitterAPIGate(logger)
                                .call("v1.destroyFriendship") {
                                    twitter.v1.destroyFriendship(screenName.rawValue)
                                }
                        }
                    } else {
                        f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(null, "createFriendship") {
                            TPTwitterAPIGate(logger)
                                .call("v1.createFriendship") {
                                    twitter.v1.createFriendship(screenName.rawValue)
                                }
                        }
                    }
                    // Cache the returned profile JSON
                    if (userObj != null) {
                        // The cache filename is built from the screen name only, not from
                        // accountId.
                        val filename = CoreProfileUtil.makeTwitterProfileOldJsonFilename(screenName)
                        val jsonStr = TwitterObjectFactory.getRawJSON(userObj)
                        f.accountCacheFileDataStore.saveAsString(filename, jsonStr)
                    }
                    userObj
                }
            }
            logger.dd { "done" }
            return userObj
        } catch (t: Throwable) {
            // Failures from the request or the cache write are handled here, and control then
            // falls through to return null.
            f.pagerFragmentViewModel.handleException(t)
        }
        return null
    }
}
