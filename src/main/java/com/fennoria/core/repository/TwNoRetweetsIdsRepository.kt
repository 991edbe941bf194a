/*
 * Keeps, per account, a set of user ids whose retweets are hidden, and filters timeline lists
 * against it. The set comes from a local cache file, or else from the Twitter no-retweets
 * friendships API, after which the fetched ids are saved back to that file. Both filter methods
 * call ensureLoaded before reading the set, so the first filter call triggers the load. add,
 * remove and clear change the same store in memory, and saveBlocking writes it out.
 */
package com.fennoria.core.repository

import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.AccountId
import com.fennoria.domain.RowType
import com.fennoria.domain.Stats
import com.fennoria.shared_core.repository.LongIdsDataStore
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import twitter4j.Status
import twitter4j.TwitterException

class TwNoRetweetsIdsRepository(private val accountId: AccountId) {
    val store = LongIdsDataStore("no_retweets_ids.dat")
    /**
     * An empty set counts as not loaded, so an account with no such users goes through loadAsync
     * again on every ensureLoaded call.
     */
    val isLoaded: Boolean
        get() = store.size >= 1

    suspend fun ensureLoaded(logger: MyLogger) {
        if (isLoaded) {
            return
        }
        logger.dd("load start")

        loadAsync(false)
    }

    suspend fun loadAsync(forceReload: Boolean): Boolean {
        var ret = false
        try {
            ret = withContext(Dispatchers.IO) {
                MyLog.dd("start")

                // The name stays in the shared running-task set until the finally block removes
                // it, whether the load succeeds, fails or throws.
                Stats.sRunningTaskSet.add("NoRetweetsIdsRepository")

                // キャッシュのロード
                if (store.loadFromLocalCacheFile(accountId, forceReload)) {
                    return@withContext true
                }

                // Reached only when the cache load returns false. After a successful API load, the
                // block's value is the result of the save call, so ret reflects the save.
                delay(200)

                // 取得
                if (!loadFromAPI()) {
                    return@withContext false
                }

                // 取得成功なので保存
                store.saveToLocalCacheFile(accountId)
            }
        } catch (e: TwitterException) {
            // A TwitterException leaves ret false.
            MyLog.ee(e)
        } finally {
            Stats.sRunningTaskSet.remove("NoRetweetsIdsRepository")
        }
        MyLog.dd("done [$ret]")
        return ret
    }

    suspend fun removeRetweetsInNoRetweetsIdsTo(list: MutableList<twitter4j.Status>, logger: MyLogger) {
        this.ensureLoaded(logger)

        val sizeBefore = list.size
        list.removeAll { status ->
            val isRemove = status.isRetweet && isMuting(status.user?.id ?: -1)
            if (isRemove) {
                logger.dd("remove by rt-muting user[@${status.user?.screenName}]")
            }
            isRemove
        }
        val removedCount = sizeBefore - list.size
        logger.dd("result[${list.size}], removed[$removedCount], noRtUsers[${store.size}]")
    }

    suspend fun removeRetweetsInNoRetweetsIdsToTabRecords(
        list: ArrayList<TabRecord>,
        statusMap: HashMap<Long, twitter4j.Status>,
        logger: MyLogger
    ) {
        this.ensureLoaded(logger)

        val sizeBefore = list.size
        list.removeAll { tabRecord ->
            when (tabRecord.rowType) {
                RowType.STATUS -> {
                    // ステータス
                    val status = statusMap[tabRecord.didAsLong]
                    // Elvis binds tighter than &&, so a record whose status is absent from
                    // statusMap yields false and is kept. A retweet by user 42 is removed only if
                    // 42 is in the store.
                    val isRemove = status?.isRetweet ?: false && isMuting(status?.user?.id ?: -1)
                    if (isRemove) {
                        logger.dd("remove by rt-muting user[@${status?.user?.screenName}]")
                    }
                    isRemove
                }
                else -> {
                    // それ以外は除外しない
                    false
                }
            }
        }
        val removedCount = sizeBefore - list.size
        logger.dd("result[${list.size}], removed[$removedCount], noRtUsers[${store.size}]")
    }

    fun isMuting(userId: Long): Boolean {
        return store.contains(userId)
    }

    private fun loadFromAPI(): Boolean {
        val elapsedStart = System.currentTimeMillis()

        return try {

            // load
            val twitter = Twitter4JUtil.getTwitterInstance(accountId)
            // The store is emptied before the request, so if the API call throws, the store is
            // left empty and false is returned.
            store.clear()
            twitter.noRetweetsFriendships.iDs.forEach { us ->
                store.add(us)
            }

            MyLog.ddWithElapsedTime(
                "accountId[$accountId], ${store.size} ids loaded [{elapsed}ms]",
                elapsedStart
            )

            true
        } catch (e: TwitterException) {
            MyLog.e(e)
            false
        }
    }

    fun add(us: Long) {
        store.add(us)
    }

    fun clear() {
        store.clear()
    }

    fun delete() {
        store.delete(accountId)
    }

    fun remove(id: Long) {
        store.remove(id)
    }

    /**
     * Writes on the calling thread, unlike loadAsync, which saves inside Dispatchers.IO.
     */
    fun saveBlocking() {
        store.saveToLocalCacheFile(accountId)
    }
}
