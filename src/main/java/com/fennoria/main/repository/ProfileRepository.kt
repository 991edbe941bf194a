/*
 * Loads a Twitter user profile for a screen name, trying a per-screen-name JSON cache file first
 * and falling back to a twitter4j showUser lookup. loadAsync runs that order on
 * Dispatchers.Default. Both paths store the resulting User in DBCache.sUserCacheByScreenName. A
 * successful fetch writes the raw JSON under the same filename that loadFromCacheFile reads.
 * Errors are logged and end as null rather than being thrown.
 */
package com.fennoria.main.repository

import android.content.Context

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

class ProfileRepository(
    private val context: Context, // not used yet
) {
    private suspend fun fetchAsync(myScreenName: String): User? {
        MyLog.dd("[$myScreenName]")
        // With no Twitter instance, null is returned before any network call or cache write.
        val twitter = Twitter4JUtil.getTwitterInstance() ?: return null
        return try {
            Stats.useNetworkConnection {
                val user = LastTwitterRequestDelegate(MyLogger("")).withProfile(null, "showUser") {
                    twitter.showUser(myScreenName)
                }

                // キャッシュ保存
                val json = TwitterObjectFactory.getRawJSON(user)
                // This uses the same filename function as loadFromCacheFile, so this write is what
                // later loads read back.
                val fileName = CoreProfileUtil.makeProfileJsonFilename(myScreenName)
                val dataStore =
                    AccountCacheFileDataStore(AccountId.DEFAULT, fileName)
                dataStore.saveAsString(json)

                // メモリキャッシュ保存
                DBCache.sUserCacheByScreenName.put(ScreenName(myScreenName), user)

                // 成功
                user
            }
        } catch (e: IllegalStateException) {
            // Only these two exception types become null here; anything else propagates to the
            // catch-all in loadAsync.
            MyLog.e(e)
            null
        } catch (e: TwitterException) {
            MyLog.e(e)
            null
        }
    }

    suspend fun loadAsync(myScreenName: String): User? {
        return try {
            withContext(Dispatchers.Default) {
                loadFromCacheFile(myScreenName)
                    ?: fetchAsync(myScreenName)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the Throwable catch below does not swallow coroutine
            // cancellation.
            throw e
        } catch (e: Throwable) {
            MyLog.e(e)
            null
        }
    }

    fun loadFromCacheFile(myScreenName: String): User? {
        val fileName = CoreProfileUtil.makeProfileJsonFilename(myScreenName)
        // The read side passes an explicit expiry to the data store; the write in fetchAsync uses
        // the default.
        val dataStore = AccountCacheFileDataStore(AccountId.DEFAULT, fileName, 3153600000L)
        // When loadAsString gives null, this returns null, and loadAsync then falls back to
        // fetchAsync.
        val json = dataStore.loadAsString()
            ?: return null
        return try {
            val user = TwitterObjectFactory.createUser(json)
            // Cache-file hits fill the in-memory cache just as network fetches do.
            DBCache.sUserCacheByScreenName.put(ScreenName(myScreenName), user)
            user
        } catch (e: TwitterException) {
            // Unparseable JSON is logged and gives null, which makes loadAsync fetch from the
            // network.
            MyLog.e(e)
            null
        }
    }
}
