/*
 * Keeps a per-account set of tweet ids that the filter methods treat as blocked, held in a
 * LongIdsDataStore, and removes matching tweets from timeline data. Both filter methods first load
 * the set from the account's cache file on the IO dispatcher if it is empty, then filter the
 * caller's list in place, judging each retweet by the retweeted tweet's id. add caps the set at
 * MAX_COUNT entries, and changes are written back only when save is called.
 */
package com.fennoria.core.repository

import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.AccountId
import com.fennoria.domain.RowType
import com.fennoria.domain.Stats
import com.fennoria.shared_core.repository.LongIdsDataStore
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import twitter4j.Status
import java.util.ArrayList
import java.util.HashMap

class TwBlocksTweetIdsRepository(
    private val accountId: AccountId,
) : KoinComponent {
    companion object {
        const val MAX_COUNT = 100
    }

    val store = LongIdsDataStore("blocks_tweet_ids.dat")

    suspend fun ensureLoaded(logger: MyLogger) {
        // Loaded means the store holds at least one id, so an empty store is read from the cache
        // file again on every call.
        if (isLoaded()) {
            return
        }

        logger.dd("load start")
        loadAsync()
    }

    suspend fun loadAsync(): Boolean {
        val taskName = "BlocksTweetIdsRepository"
        val result = try {
            withContext(Dispatchers.IO) {
                MyLog.dd("start")
                // The task name stays in Stats.sRunningTaskSet only while loading, and the finally
                // block removes it even if loading throws.
                Stats.sRunningTaskSet.add(taskName)
                store.loadFromLocalCacheFile(accountId, false, 3153600000L)
            }
        } finally {
            Stats.sRunningTaskSet.remove(taskName)
        }
        MyLog.dd("done [$result], size[${store.size}]")
        // Returns true whatever the load result was; the result is only logged.
        return true
    }

    suspend fun removeBlockingTweetsTabRecords(
        tabRecordList: ArrayList<TabRecord>,
        statusMap: HashMap<Long, Status?>,
        logger: MyLogger
    ) {
        ensureLoaded(logger)

        val size = tabRecordList.size
        tabRecordList.removeAll { tabRecord ->
            when (tabRecord.rowType) {
                RowType.STATUS -> {
                    // Rows with no entry, or a null entry, in statusMap are kept.
                    val status = statusMap[tabRecord.didAsLong]
                    // For a retweet the original tweet's id is checked, so a blocked tweet also
                    // hides its retweets.
                    status?.getRetweetedStatusOrStatus()?.id?.let { isBlocking(it) } ?: false
                }
                else -> false
            }
        }
        val removed = size - tabRecordList.size
        logger.dd("result[${tabRecordList.size}], removed[$removed], blocking[${store.size}]")
    }

    suspend fun removeBlockingTweetsTo(statuses: MutableList<Status>, logger: MyLogger) {
        ensureLoaded(logger)

        val size = statuses.size
        statuses.removeAll { isBlocking(it.getRetweetedStatusOrStatus().id) }
        val removed = size - statuses.size
        logger.dd("result[${statuses.size}], removed[$removed], blocking[${store.size}]")
    }

    private fun isBlocking(statusId: Long): Boolean {
        // Negative ids never count as blocked.
        return statusId >= 0 && store.contains(statusId)
    }

    fun add(statusId: Long) {
        // 件数超過なら削除する(古い方から)
        if (store.size >= MAX_COUNT) {
            // Removes enough of the smallest ids to leave room for one more: with 100 stored,
            // remove is 1, leaving 99, and the add below brings the count back to 100.
            val remove = store.size - MAX_COUNT + 1
            MyLog.dd("件数超過なので削除する[${store.size}], remove[$remove]")
            // 件数超過なら古いものから削除する
            val array = store.toLongArray()
            array.sort()
            for (index in 0 until remove) {
                val oldStatusId = array[index]
                store.remove(oldStatusId)
            }
            MyLog.dd("削除完了[${store.size}]")
        }

        store.add(statusId)
    }

    fun clear() {
        store.clear()
    }

    fun delete() {
        store.delete(accountId)
    }

    fun getCount(): Int {
        return store.size
    }

    fun isLoaded(): Boolean {
        return store.size >= 1
    }

    fun remove(statusId: Long) {
        store.remove(statusId)
    }

    fun save() {
        // Writes the current ids to this account's cache file; add, remove and clear never call
        // this themselves.
        store.saveToLocalCacheFile(accountId)
    }
}
