/*
 * Caches this account's follow and follower ID sets in two LongIdsDataStore files, so that
 * isFollowing and isFollowed can be answered locally. loadAsync accepts the cache only when both
 * files load. Otherwise it fetches the profile and refuses accounts whose follow plus follower
 * total exceeds FRIENDS_FOLLOWERS_CACHE_COUNT_TOTAL_MAX. It then pages both ID lists from the
 * Twitter API and saves both files. The putFake and removeFake methods change only the in-memory
 * sets and are lost at the next reload from the API.
 */
package com.fennoria.core.repository

import com.fennoria.domain.AccountId
import com.fennoria.domain.Stats
import com.fennoria.shared_core.repository.LongIdsDataStore
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.util.MyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import twitter4j.TwitterException

class TwFollowFollowerIdsRepository(
    private val accountId: AccountId
) {
    private val mFriendsIds: LongIdsDataStore = LongIdsDataStore("follows.dat")
    private val mFollowersIds: LongIdsDataStore = LongIdsDataStore("followers.dat")

    suspend fun loadAsync(forceReload: Boolean): Boolean {
        val success = try {
            withContext(Dispatchers.IO) {
                MyLog.dd("start")
                Stats.sRunningTaskSet.add(TAG)
                if (loadFromLocalCacheFile(forceReload)) {
                    return@withContext true
                }

                // loadFromLocalCacheFileの戻り値がfalseだったときはまだ処理を継続する
                delay(200)
                if (!loadFromAPI()) {
                    return@withContext false
                }
                saveToLocalCacheFile()
                // The result here is true even when saveToLocalCacheFile reports a failure,
                // because the IDs are already in memory.
                true
            }
        } finally {
            Stats.sRunningTaskSet.remove(TAG)
        }
        MyLog.dd("done [$success]")
        return success
    }

    private fun loadFromAPI(): Boolean {
        val startMs = System.currentTimeMillis()
        val twitter = Twitter4JUtil.getTwitterInstance(accountId)
        try {
            // The cap is 500 * 140 = 70,000. For example, 50,000 follows plus 25,000 followers
            // returns false before any ID request, and both stores are left untouched.
            twitter.showUser(accountId.valueAsLong).run {
                MyLog.ddWithElapsedTime("profile loaded[{elapsed}ms]", startMs)

                // フォロー・フォロワー数の合計が上限を超える場合は処理しない
                if (friendsCount + followersCount > FRIENDS_FOLLOWERS_CACHE_COUNT_TOTAL_MAX) {
                    MyLog.ww("フォロー・フォロワー数の合計が上限を超えているので取得しません follow[$friendsCount], follower[$followersCount, max[$FRIENDS_FOLLOWERS_CACHE_COUNT_TOTAL_MAX]")
                    return false
                }
            }

            // Follows
            mFriendsIds.clear()
            // A cursor of -1 asks for the first page, and a nextCursor of 0 ends the loop. At most
            // 15 pages (0..14) are read, so IDs past the fifteenth page are not stored.
            var cursor: Long = -1
            for (page in 0..14) {
                val friendsIDs = twitter.getFriendsIDs(accountId.valueAsLong, cursor)
                friendsIDs.iDs.forEach {
                    mFriendsIds.add(it)
                }
                cursor = friendsIDs.nextCursor
                if (cursor <= 0) break
            }
            MyLog.ddWithElapsedTime("friends ids loaded[{elapsed}ms]", startMs)

            // Followers
            mFollowersIds.clear()
            // Paging restarts at -1 for the followers list.
            cursor = -1
            for (page in 0..14) {
                val followersIDs = twitter.getFollowersIDs(accountId.valueAsLong, cursor)
                followersIDs.iDs.forEach {
                    mFollowersIds.add(it)
                }
                cursor = followersIDs.nextCursor
                if (cursor <= 0) break
            }
            MyLog.ddWithElapsedTime("followers ids loaded[{elapsed}ms]", startMs)

            return true
        } catch (e: TwitterException) {
            MyLog.e(e)
            return false
        }
    }

    /**
     * If the follows file loads but the followers file does not, the result is false, and
     * loadAsync refetches both lists from the API.
     */
    private fun loadFromLocalCacheFile(forceReload: Boolean): Boolean {
        // follows
        if (!mFriendsIds.loadFromLocalCacheFile(accountId, forceReload)) {
            return false
        }

        // followers
        return mFollowersIds.loadFromLocalCacheFile(accountId, forceReload)
    }

    /**
     * Follows are written first. If that write fails, the followers file is not written.
     */
    private fun saveToLocalCacheFile(): Boolean {
        // follows
        if (!mFriendsIds.saveToLocalCacheFile(accountId)) {
            return false
        }

        // followers
        return mFollowersIds.saveToLocalCacheFile(accountId)
    }

    fun clear() {
        mFriendsIds.clear()
        mFollowersIds.clear()
    }

    fun isFollowed(userId: Long): Boolean {
        return mFollowersIds.contains(userId)
    }

    fun isFollowing(userId: Long): Boolean {
        return mFriendsIds.contains(userId)
    }

    fun isLoaded(): Boolean {
        return mFriendsIds.size >= 1 || mFollowersIds.size >= 1
    }

    fun putFakeFollowerUser(userId: Long) {
        mFollowersIds.add(userId)
    }

    fun putFakeFollowingUser(userId: Long) {
        mFriendsIds.add(userId)
    }

    fun removeFakeFollowerUser(userId: Long) {
        mFollowersIds.remove(userId)
    }

    fun removeFakeFollowingUser(userId: Long) {
        mFriendsIds.remove(userId)
    }

    companion object {
        private const val TAG = "FollowFollowerIdsRepository"

        const val FRIENDS_FOLLOWERS_CACHE_COUNT_TOTAL_MAX = 500 * 140
    }
}
