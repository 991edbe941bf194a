/*
 * Resolves a Twitter4J user for the compose screen on the IO dispatcher. It tries the screen-name
 * cache, then the user-id cache keyed by the account's own id, then a verifyCredentials API call.
 * The API result is stored only in the user-id cache, and a TwitterException yields null.
 */
package com.fennoria.compose_tw.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.core_tw.util.getV1
import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenName
import com.fennoria.domain_tw.TwitterDBCache

import jp.quasatro.util.MyLog

import twitter4j.TwitterException
import twitter4j.User

class ComposeAccountRepository {

    suspend fun getUserAsync(myAccountId: AccountId, screenName: ScreenName): User? {
        return withContext(Dispatchers.IO) {
            val u = TwitterDBCache.sUserCacheByScreenName.get(screenName)
            if (u != null) {
                MyLog.dd("found from DBCache(ScreenName)")
                return@withContext u
            }

            // The fallback key is the account id, not the screen name, because verifyCredentials
            // below returns the authenticated account's own user.
            val userId = myAccountId.valueAsLong

            val u2 = TwitterDBCache.sUserCacheByUserId.get(userId)
            if (u2 != null) {
                MyLog.dd("found from DBCache(UserId)")
                return@withContext u2
            }

            try {
                val twitter = Twitter4JUtil.getTwitterInstance(myAccountId)
                val gate = TPTwitterAPIGate()
                gate.call("v1.verifyCredentials") {
                    twitter.getV1().verifyCredentials().also { user ->
                        MyLog.dd("load via api")
                        TwitterDBCache.sUserCacheByUserId.put(userId, user)
                    }
                }
            } catch (e: TwitterException) {
                // Only TwitterException is caught, and the null from this branch becomes the
                // function's result.
                MyLog.ee(e)
                null
            }
        }
    }
}
