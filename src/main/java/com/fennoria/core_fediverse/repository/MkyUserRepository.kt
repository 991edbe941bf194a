/*
 * Looks up a Misskey user for the tab's account by trying three sources in turn: an in-memory
 * cache keyed by user id, a per-account JSON cache file, and finally the API. getAsync drives the
 * lookup through getFromLocalCache, which reads the file store built by getDataStore and, when
 * parsing succeeds, puts the user into the shared in-memory cache so later lookups skip the file.
 * API and parse failures are logged and turned into null rather than thrown.
 */
package com.fennoria.core_fediverse.repository

import com.fennoria.core_fediverse.LastMisskeyRequestDelegate
import com.fennoria.core_fediverse.MisskeyObjectFactory
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import com.fennoria.core.util.CoreProfileUtil
import jp.quasatro.util.MyLogger
import misskey4j.MisskeyException
import misskey4j.entity.User

class MkyUserRepository(
        private val logger: MyLogger,
        private val tabAccountIdWIN: AccountIdWIN
) {
    suspend fun getAsync(userId: String): User? {
        // キャッシュなどから取得
        val cached = getFromLocalCache(
                targetUserId = userId,
                useDbCache = true
        )
        if (cached != null) {
            // キャッシュから取得できた
            return cached
        }

        // APIリクエスト
        try {
            // A fresh data store and request delegate are built on every call. A MisskeyException
            // is logged and falls through to the null return.
            val u = MkyUserDataStore(logger).fetchAsync(
                    userId,
                    tabAccountIdWIN,
                    LastMisskeyRequestDelegate(logger)
            )
            logger.dd { "fetch from API" }
            return u
        } catch (e: MisskeyException) {
            logger.ee(e)
        }
        // Reached only when neither cache held the user and the API call threw.
        return null
    }

    fun getDataStore(
            targetUserId: String
    ): AccountCacheFileDataStore {
        // The filename is derived from the user id, so each user gets its own file within the
        // account's cache.
        val cacheFilename = CoreProfileUtil.makeMisskeyProfileJsonFilename(
                targetUserId
        )
        return AccountCacheFileDataStore(
                accountId = tabAccountIdWIN.accountId,
                cacheFilename = cacheFilename
        )
    }

    fun getFromLocalCache(
            targetUserId: String,
            useDbCache: Boolean
    ): User? {

        // With useDbCache false the in-memory lookup is skipped, but a successfully parsed file
        // still refreshes that cache below.
        if (useDbCache) {
            val cachedUser = FediverseDBCache.sMkyUserCacheByUserId.get(targetUserId)
            if (cachedUser != null) {
                logger.dd { "found on DBCache [$targetUserId]" }
                return cachedUser
            }
        }

        // キャッシュを探す
        val store = getDataStore(targetUserId)
        // A null from the store ends the local lookup with null; this method never calls the API
        // itself.
        val json = store.loadAsString() ?: run {
            // 見つからなかった
            logger.dd { "キャッシュファイルなしまたは期限切れ[${store.cacheFilename}]" }
            return null
        }
        logger.dd { "loaded[${store.cacheFilename}]" }
        var loadedUser: User? = null
        try {
            loadedUser = MisskeyObjectFactory(logger).createUser(json)
        } catch (e: MisskeyException) {
            logger.e(e)
        }
        // Only a successfully parsed user is cached, so a file that fails to parse is read again
        // on the next lookup.
        if (loadedUser != null) {
            FediverseDBCache.sMkyUserCacheByUserId.put(targetUserId, loadedUser)
        }
        return loadedUser
    }
}
