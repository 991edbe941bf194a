/*
 * Loads a Twitter user profile by screen name, first from a per-name JSON cache file and otherwise
 * from the network. loadAsync runs on Dispatchers.Default and calls loadFromCacheFile, then
 * fetchAsync if nothing was found. Both paths put the parsed user into
 * DBCache.sUserCacheByScreenName. fetchAsync writes the raw JSON to the same file that
 * loadFromCacheFile reads, so later loads for that name skip the network. Cancellation is
 * rethrown, and other failures are logged and become null.
 */
package com.fennoria.core.repository

import com.fennoria.core.LastTwitterRequestDelegate
import com.fennoria.core.util.CoreProfileUtil
import com.fennoria.db_api.DBCache
import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenName
import com.fennoria.domain.Stats
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory
import twitter4j.User

class TwProfileRepository {

    private suspend fun fetchAsync(name: ScreenName): User? {
        MyLog.dd("[$name]")

        // With no Twitter instance available, this returns null before any network call is made.
        val twitter = Twitter4JUtil.getTwitterInstance() ?: return null
        return try {
            Stats.useNetworkConnection {
                val user = LastTwitterRequestDelegate(MyLogger("")).withProfile(null, "showUser") {
                    twitter.showUser(name.rawValue)
                }
                val json = TwitterObjectFactory.getRawJSON(user)
                // The filename comes from the same CoreProfileUtil helper that loadFromCacheFile
                // uses, so the file saved here is the one the next cache lookup finds.
                AccountCacheFileDataStore(AccountId.DEFAULT, CoreProfileUtil.makeTwitterProfileJsonFilename(name))
                    .saveAsString(json!!)
                DBCache.sUserCacheByScreenName.put(name, user)
                user
            }
        } catch (e: CancellationException) {
            // This is rethrown so that coroutine cancellation propagates instead of being turned
            // into a null profile.
            throw e
        } catch (e: IllegalStateException) {
            MyLog.e(e)
            null
        } catch (e: TwitterException) {
            MyLog.e(e)
            null
        }
    }


    /**
     * The outer catch turns any other Throwable, from either the cache or the network path, into a
     * logged null.
     */
    suspend fun loadAsync(name: ScreenName): User? = try {
        withContext(Dispatchers.Default) {
            // 分離キャッシュファイルから取得
            this@TwProfileRepository.loadFromCacheFile(name)?.let {
                return@withContext it
            }

            // ネットワークから取得(404等の場合はnullが返る)
            return@withContext fetchAsync(name)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        MyLog.e(e)
        null
    }

    fun loadFromCacheFile(myScreenName: ScreenName): User? {
        val filename = CoreProfileUtil.makeTwitterProfileJsonFilename(myScreenName)
        val store = AccountCacheFileDataStore(AccountId.DEFAULT, filename, 3153600000L)
        store.loadAsString()?.let {
            try {
                // If the cached JSON fails to parse, the error is logged and null is returned, so
                // loadAsync falls back to the network.
                val user = TwitterObjectFactory.createUser(it)
                DBCache.sUserCacheByScreenName.put(myScreenName, user)
                return user
            } catch (e: TwitterException) {
                MyLog.e(e)
            }
        }
        return null
    }
}
