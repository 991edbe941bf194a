package com.fennoria.shared_core.repository

import com.fennoria.auth_api.AccountProvider
import com.fennoria.domain.AccountId
import com.fennoria.domain.Stats
import jp.quasatro.util.MyLog
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * A set of long ids (user or status ids) kept in memory and saved per account in the cache file
 * fileName, as a plain sequence of 8-byte longs.
 */
class LongIdsDataStore(private val fileName: String) : KoinComponent {

    private val accountProvider: AccountProvider by inject()

    private val ids = HashSet<Long>()

    val size: Int
        @Synchronized get() = ids.size

    @Synchronized
    fun add(id: Long) {
        ids.add(id)
    }

    @Synchronized
    fun remove(id: Long) {
        ids.remove(id)
    }

    @Synchronized
    fun contains(id: Long): Boolean = ids.contains(id)

    @Synchronized
    fun clear() {
        ids.clear()
    }

    @Synchronized
    fun toLongArray(): LongArray = ids.toLongArray()

    /**
     * Returns false when there is no file, when forceReload is set or the file is older than
     * expireSec (both delete it), or when reading fails; the caller then loads from the API.
     */
    fun loadFromLocalCacheFile(accountId: AccountId, forceReload: Boolean, expireSec: Long = DEFAULT_EXPIRE_SEC): Boolean {
        val startMs = System.currentTimeMillis()
        val file = accountProvider.getAccountCacheFile(accountId, fileName)
        if (!file.exists()) {
            MyLog.dd("file not found[$fileName]")
            return false
        }

        if (forceReload) {
            MyLog.dd("強制リロードモードなので削除する[$fileName]")
            file.delete()
            return false
        }

        val elapsedSec = (System.currentTimeMillis() - file.lastModified()) / 1000
        if (elapsedSec > expireSec) {
            MyLog.dd("キャッシュファイルが期限切れなので削除する[$fileName] elapsed[${elapsedSec}s]")
            file.delete()
            return false
        }

        return try {
            Stats.useLocalAccessingFilesNoSuspend {
                DataInputStream(FileInputStream(file).buffered()).use { input ->
                    val loaded = ArrayList<Long>((file.length() / 8).toInt())
                    repeat((file.length() / 8).toInt()) {
                        loaded.add(input.readLong())
                    }
                    synchronized(this) {
                        ids.clear()
                        ids.addAll(loaded)
                    }
                    MyLog.ddWithElapsedTime("cache file loaded ${loaded.size} ids [{elapsed}ms]", startMs)
                }
            }
            true
        } catch (e: Exception) {
            MyLog.e(e)
            false
        }
    }

    fun saveToLocalCacheFile(accountId: AccountId): Boolean {
        val startMs = System.currentTimeMillis()
        val file = accountProvider.getAccountCacheFile(accountId, fileName)
        val array = toLongArray()
        return try {
            Stats.useLocalAccessingFilesNoSuspend {
                DataOutputStream(FileOutputStream(file).buffered()).use { output ->
                    array.forEach { output.writeLong(it) }
                }
            }
            MyLog.ddWithElapsedTime("cache file saved ${array.size} ids [{elapsed}ms]", startMs)
            true
        } catch (e: Exception) {
            MyLog.e(e)
            false
        }
    }

    /**
     * Deletes the cache file; the ids in memory stay.
     */
    fun delete(accountId: AccountId): Boolean {
        return accountProvider.getAccountCacheFile(accountId, fileName).delete()
    }

    companion object {
        const val DEFAULT_EXPIRE_SEC = 2 * 24 * 3600L
    }
}
