package com.fennoria.shared_core.repository

import com.fennoria.auth_api.AccountProvider
import com.fennoria.domain.AccountId
import jp.quasatro.util.MyLog
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.io.File
import java.io.IOException

/**
 * One JSON (text) cache file of an account, kept in the account's cache directory. A file older
 * than expireSec counts as expired: loadAsString() then gives null as if there were no file, so
 * callers fetch anew. Files of AccountId("0") are shared by all accounts.
 */
class AccountCacheFileDataStore(
    val accountId: AccountId,
    val cacheFilename: String,
    private val expireSec: Long = DEFAULT_EXPIRE_SEC,
) : KoinComponent {

    private val accountProvider: AccountProvider by inject()

    private val file: File
        get() = accountProvider.getAccountCacheFile(accountId, cacheFilename)

    /**
     * Last write time in ms, 0 when there is no file.
     */
    val lastModified: Long
        get() = file.lastModified()

    /**
     * Seconds since the last write; a missing file is infinitely old.
     */
    val elapsedSec: Long
        get() {
            val lastModified = lastModified
            if (lastModified == 0L) {
                return Long.MAX_VALUE
            }
            return (System.currentTimeMillis() - lastModified) / 1000
        }

    /**
     * A file exactly expireSec old is still fresh.
     */
    val isExpired: Boolean
        get() = elapsedSec > expireSec

    /**
     * Null when the file is missing, expired or unreadable.
     */
    fun loadAsString(): String? {
        val file = file
        if (!file.exists()) {
            MyLog.dd("no cache file[$cacheFilename]")
            return null
        }
        if (isExpired) {
            MyLog.dd("cache file expired[$cacheFilename]")
            return null
        }
        return try {
            file.readText()
        } catch (e: IOException) {
            MyLog.ee(e)
            null
        }
    }

    fun saveAsString(text: String) {
        val file = file
        file.parentFile?.mkdirs()
        file.writeText(text)
    }

    /**
     * True when the file existed (and was deleted).
     */
    fun delete(): Boolean {
        val file = file
        return file.exists() && file.delete()
    }

    companion object {
        const val DEFAULT_EXPIRE_SEC = 24 * 60 * 60L
    }
}
