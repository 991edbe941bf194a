/*
 * Fetches the profile user from the network with showUser on the IO dispatcher, inside the
 * fragment's network-loading wrapper. It stores the user's raw JSON under the given cache filename
 * and returns the user. Any failure shows the common error message and returns null.
 */
package com.fennoria.pf_tw.profile.usecase

import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_tw.profile.TwProfileFragment
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.TwitterObjectFactory
import twitter4j.User

class ProfileLoader(
    internal val f: TwProfileFragment,
    internal val mCacheFilename: String
) {
    private val logger: MyLogger = f.logger

    suspend fun loadAsync(): User? {
        return try {
            FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                val screenName = f.paneInfo.param.screenName
                withContext(Dispatchers.IO) {
                    val twitter = Twitter4JUtil.getTwitterInstance(f.tabAccountId)

                    val user = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(null, "showUser") {
                        // Without a screen name in the pane parameters, the account's own screen
                        // name is requested.
                        twitter.showUser(screenName?.rawValue ?: twitter.screenName)
                    }

                    // Saves the raw JSON, the form that TwitterObjectFactory.createUser parses
                    // when a cache is loaded.
                    val cacheJson = TwitterObjectFactory.getRawJSON(user)
                    f.accountCacheFileDataStore.saveAsString(mCacheFilename, cacheJson!!)

                    user
                }
            }
        } catch (t: Throwable) {
            // Any throwable lands here, including rate-limit, network and save failures, so
            // callers only ever see a user or null.
            logger.ee("catch")
            logger.ee(t)
            CoroutineUtil.showCommonErrorMessageToastOrDialog(f.activity, t)
            null
        }

    }
}
