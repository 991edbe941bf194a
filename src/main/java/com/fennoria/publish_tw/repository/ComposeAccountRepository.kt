/*
 * Resolves the twitter4j User for the composing account on the IO dispatcher. It checks the
 * screen-name cache first, then the user-id cache, and finally fetches the user through the
 * GraphQL rest-id lookup behind TPTwitterAPIGate. A TwitterException gives null.
 */
package com.fennoria.publish_tw.repository

import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenName
import com.fennoria.domain_tw.TwitterDBCache
import jp.quasatro.util.MyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.TwitterException
import twitter4j.User
import twitter4j.graphql

class ComposeAccountRepository {
    suspend fun getUserAsync(accountId: AccountId, screenName: ScreenName): User? = withContext(Dispatchers.IO) {

        // ScreenName でキャッシュにあればそれを返す
        TwitterDBCache.sUserCacheByScreenName[screenName]?.let {
            MyLog.dd("found from DBCache(ScreenName)")
            return@withContext it
        }

        // UserId でキャッシュにあればそれを返す
        TwitterDBCache.sUserCacheByUserId[accountId.valueAsLong]?.let {
            MyLog.dd("found from DBCache(UserId)")
            return@withContext it
        }

        // APIでユーザ情報を取得する
        try {
            val twitter = Twitter4JUtil.getTwitterInstance(accountId)
            val gate = TPTwitterAPIGate()
            val user = gate.call("graphql.getUserByRestId") {
                // If the response has no user, the !! throws a NullPointerException. The
                // TwitterException handler does not catch it, so it reaches the caller.
                twitter.graphql.getUserByRestId(accountId.valueAsLong).user!!
            }
            MyLog.dd("load via api")

            // キャッシュに登録
            TwitterDBCache.sUserCacheByUserId.put(accountId.valueAsLong, user)
            return@withContext user
        } catch (e: TwitterException) {
            // Failures are not cached, so the next call tries the API again.
            MyLog.ee(e)
            return@withContext null
        }
    }
}
