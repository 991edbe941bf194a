/*
 * Resolves a Misskey user by id for one account through three layers: an in-memory map, a
 * per-account JSON cache file, and then the API. getAsync calls getFromLocalCache first and
 * reaches MkyUserDataStore only when both local layers return null. Parse errors and API errors
 * are logged and turned into null rather than thrown.
 */
package com.fennoria.core.repository

import com.fennoria.core.util.CoreProfileUtil
import com.fennoria.db_api.DBCache
import com.fennoria.domain.AccountIdWIN
import com.fennoria.mst_core.MisskeyObjectFactory
import com.fennoria.shared_core.LastMisskeyRequestDelegate
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.MyLogger
import misskey4j.MisskeyException
import misskey4j.entity.User

class MkyUserRepository(
    private val logger: MyLogger,
    private val tabAccountIdWIN: AccountIdWIN) {

    /**
     * Passing true lets the memory map answer first; a MisskeyException from the fetch is logged
     * and this returns null.
     */
    suspend fun getAsync(
        targetUserId: String
    ): User? {
        val resultFromLocalCache = getFromLocalCache(targetUserId, true)
        if (resultFromLocalCache != null) {
            return resultFromLocalCache
        }
        try {
            val dataStore = MkyUserDataStore(logger)
            val user = dataStore.fetchAsync(targetUserId, tabAccountIdWIN, LastMisskeyRequestDelegate(logger))
            logger.dd("fetch from API")
            return user
        } catch (e: MisskeyException) {
            logger.ee(e)
        }
        return null
    }

    /**
     * The file name is built from the user id and paired with this tab's account id.
     */
    fun getDataStore(targetUserId: String): AccountCacheFileDataStore {
        val cacheFileName = CoreProfileUtil.makeMisskeyProfileJsonFilename(targetUserId)
        return AccountCacheFileDataStore(tabAccountIdWIN.accountId, cacheFileName)
    }

    /**
     * saveCache only decides whether the memory map is read; a user parsed from the file is put
     * into the map either way. Null comes back when the file yields no string or its JSON fails to
     * parse.
     */
    fun getFromLocalCache(targetUserId: String, saveCache: Boolean): User? {
        // メモリ上のキャッシュから取得
        if (saveCache) {
            val cachedUser = DBCache.sMkyUserCacheByUserId.get(targetUserId)
            if (cachedUser != null) {
                logger.dd("found on DBCache [$targetUserId]")
                return cachedUser
            }
        }

        // キャッシュファイルから取得
        val dataStore = getDataStore(targetUserId)
        val cacheFileName = dataStore.cacheFilename
        val loadedJsonString = dataStore.loadAsString()
        if (loadedJsonString == null) {
            logger.dd("キャッシュファイルなしまたは期限切れ[$cacheFileName]")
            return null
        } else {
            logger.dd("loaded[$cacheFileName]")
        }
        var user: User? = null
        try {
            user = MisskeyObjectFactory(logger).createUser(loadedJsonString)
        } catch (e: MisskeyException) {
            logger.e(e)
        }

        if (user != null) {
            DBCache.sMkyUserCacheByUserId.put(targetUserId, user)
        }

        return user
    }
}
