/*
 * Keeps the set of user IDs this account has blocked, in a LongIdsDataStore backed by
 * "blocks_ids.dat", and uses it to filter tweets. loadAsync tries the local cache file first, and
 * only on a miss fetches the IDs from the Twitter API and writes them back to the cache.
 * removeBlockingUserTweetsTo calls ensureLoaded, which runs that load while the store is empty,
 * and then filters the list. add, remove and clear change only the in-memory set.
 */
package com.fennoria.core.repository

import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.domain.AccountId
import com.fennoria.domain.Stats
import com.fennoria.shared_core.repository.LongIdsDataStore
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.Status
import twitter4j.TwitterException

class TwBlocksUserIdsRepository(private val accountId: AccountId) : KoinComponent {
    private val firebaseAnalytics by inject<FirebaseAnalyticsCompat>()

    val store = LongIdsDataStore("blocks_ids.dat")

    /**
     * isLoaded depends only on size, so an account with no blocks runs the load again on every
     * call.
     */
    suspend fun ensureLoaded(logger: MyLogger) {
        if (isLoaded()) {
            return
        }
        logger.dd("load start")
        loadAsync(false)
    }

    suspend fun loadAsync(forceReload: Boolean): Boolean {
        val success = try {
            withContext(Dispatchers.IO) {
                MyLog.dd("start")
                // The tag stays in the shared running-task set for the whole load, and the finally
                // removes it even when the load throws or the coroutine is cancelled.
                Stats.sRunningTaskSet.add(TAG)
                if (store.loadFromLocalCacheFile(accountId, forceReload)) {
                    return@withContext true
                }
                // loadFromLocalCacheFileの戻り値がfalseだったときはまだ処理を継続する
                delay(200)
                if (!loadFromAPI()) {
                    return@withContext false
                }
                // On this path the block's result is what saveToLocalCacheFile returns, so a false
                // from the cache write makes success false even though the store already holds the
                // API IDs.
                store.saveToLocalCacheFile(accountId)
            }
        } finally {
            Stats.sRunningTaskSet.remove(TAG)
        }
        MyLog.dd("done [$success]")
        return success
    }

    // リスト中からブロック中ユーザーのツイートを削除する
    suspend fun removeBlockingUserTweetsTo(
        statuses: ArrayList<Status>,
        logger: MyLogger
    ) {
        ensureLoaded(logger)
        statuses.removeAll {
            // A retweet is judged by its original author, so a blocked user's tweet retweeted by
            // someone else is removed too. A status with no user maps to -1 and is kept. The log
            // line names the retweeting account.
            val rtOrStatus = it.getRetweetedStatusOrStatus()
            val isBlocking = isBlocking(rtOrStatus.user?.id ?: -1L)
            if (isBlocking) {
                logger.dd("ブロックユーザーのツイートなので除去する[@${it.user?.screenName}]")
            }
            isBlocking
        }
    }

    private fun loadFromAPI(): Boolean {
        val startMs = System.currentTimeMillis()
        val twitter = Twitter4JUtil.getTwitterInstance(accountId)
        try {
            // Clearing first means a failed request leaves the store empty, so the next
            // ensureLoaded tries again.
            store.clear()
            firebaseAnalytics.selectItem("/twitter/BlocksIDs")
            val result = Stats.useNetworkConnectionNoSuspend {
                twitter.getBlocksIDs()
            }
            result.iDs.forEach {
                store.add(it)
            }

            MyLog.ddWithElapsedTime(
                "${store.size} ids loaded [{elapsed}ms]", startMs
            )
            return true
        } catch (e: TwitterException) {
            MyLog.e(e)
            return false
        }
    }

    fun delete() {
        store.delete(accountId)
    }

    fun isBlocking(userId: Long): Boolean {
        // 取得できなかったユーザーID（負数）は除外
        if (userId < 0) return false
        return store.contains(userId)
    }

    fun add(userId: Long) {
        store.add(userId)
    }

    fun remove(userId: Long) {
        store.remove(userId)
    }

    fun clear() {
        store.clear()
    }

    fun isLoaded(): Boolean {
        return store.size >= 1
    }

    companion object {
        private const val TAG = "BlocksIdsRepository"
    }
}
