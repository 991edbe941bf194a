/*
 * Loads an object of type T from JSON, reading a cached string from the store first and otherwise
 * fetching it from the API and writing it back to the store. Subclasses supply the JSON parsing,
 * the API fetch and the store. The OrNull variants log any exception and return null. A background
 * refresh can be launched when the cache's elapsed seconds pass a limit, and an optional listener
 * runs before each API call.
 */
package com.fennoria.shared_core.repository

import jp.quasatro.util.MyLogger
import jp.quasatro.util.toCommaSeparatedString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class AbstractCacheFileRepository<T>(
    val logger: MyLogger,
) {
    abstract fun createObject(json: String): T

    abstract suspend fun loadJsonFromAPI(): String

    abstract val store: AccountCacheFileDataStore

    val expired: Boolean
        get() = store.isExpired

    fun deleteCacheFile(): Boolean {
        return store.delete()
    }

    open suspend fun loadAsync(onlyRefreshCache: Boolean): T {
        val json = loadJsonAsync(onlyRefreshCache)
        return createObject(json)
    }

    suspend fun loadAsyncOrNull(onlyRefreshCache: Boolean): T? {
        return try {
            loadAsync(onlyRefreshCache)
        } catch (e: Exception) {
            logger.ee(e)
            null
        }
    }

    suspend fun loadFromFile(): T? {
        val json = loadJsonFromFile() ?: return null
        return createObject(json)
    }

    suspend fun loadFromFileOrNull(): T? {
        return try {
            loadFromFile()
        } catch (e: Exception) {
            logger.ee(e)
            null
        }
    }

    /**
     * With onlyRefreshCache true the file is skipped and the API is always called; otherwise a
     * null read from the file falls through to the API fetch and save.
     */
    suspend fun loadJsonAsync(onlyRefreshCache: Boolean): String {
        if (onlyRefreshCache) {
            return loadJsonFromAPIAndStore()
        }
        return loadJsonFromFile() ?: loadJsonFromAPIAndStore()
    }

    suspend fun loadJsonFromFile(): String? {
        val json = withContext(Dispatchers.IO) {
            store.loadAsString()
        }
        logger.dd { "loaded from cache file[${json?.length?.toCommaSeparatedString}]" }
        return json
    }

    private suspend fun loadJsonFromAPIAndStore(): String {
        // The listener runs in the caller's context, before the switch to the IO dispatcher.
        onBeforeAPICall?.invoke()
        return withContext(Dispatchers.IO) {
            val json = loadJsonFromAPI()
            logger.dd { "loaded from API[${json.length.toCommaSeparatedString}]" }
            store.saveAsString(json)
            logger.dd { "saved: ${store.cacheFilename}" }
            json
        }
    }

    fun refreshOnAnotherCoroutineIfExpired(limitSec: Int, coroutineScope: CoroutineScope): Boolean {
        val elapsedSec = store.elapsedSec

        // The comparison is strict, so with limitSec 60 an elapsedSec of 60 is not refreshed but
        // 61 is; a true result only means a refresh was launched, and its failures are just
        // logged.
        val result = if (elapsedSec > limitSec) {
            // 期限切れ
            logger.dd { "expired: $elapsedSec sec (limit: $limitSec), launch loader" }
            coroutineScope.launch {
                try {
                    loadJsonAsync(onlyRefreshCache = true)
                } catch (e: Exception) {
                    logger.ee(e)
                }
            }
            true
        } else {
            logger.dd { "not expired: $elapsedSec sec (limit: $limitSec)" }
            false
        }
        return result
    }

    /**
     * Null means no hook; each setBeforeAPICallListener call replaces it.
     */
    private var onBeforeAPICall: (suspend () -> Unit)? = null

    fun setBeforeAPICallListener(onBeforeAPICall: (suspend () -> Unit)?) {
        this.onBeforeAPICall = onBeforeAPICall
    }
}
