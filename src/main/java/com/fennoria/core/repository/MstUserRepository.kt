/*
 * Looks up a Mastodon account for one tab account, trying the DBCache memory map first, then the
 * profile JSON file, then the API. A file hit is parsed and added to memory. An API fetch through
 * MstUserDataStore writes both caches, so later calls resolve from memory. A MastodonException at
 * either stage is logged and becomes null.
 */
package com.fennoria.core.repository

import com.fennoria.core_fediverse.LastMastodonRequestDelegate
import com.fennoria.core.util.CoreProfileUtil
import com.fennoria.db_api.DBCache
import com.fennoria.domain.AccountIdWIN
import com.fennoria.mst_core.MastodonObjectFactory
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.Account
import mastodon4j.api.exception.MastodonException

class MstUserRepository(private val logger: MyLogger, private val tabAccountIdWIN: AccountIdWIN) {
    suspend fun getAsync(targetUserId: String): Account? {
        // ユーザー情報をローカルキャッシュから取得
        getFromLocalCache(targetUserId)?.let { return it }
        // プロフィールをAPIから取得
        try {
            // A new data store and request delegate are built on every call. Exceptions other than
            // MastodonException reach the caller.
            return MstUserDataStore(logger).fetchAsync(targetUserId, tabAccountIdWIN, LastMastodonRequestDelegate(logger)).also {
                logger.dd("fetch from API")
            }
        } catch (e: MastodonException) {
            logger.ee(e)
        }
        return null
    }

    fun getFromLocalCache(targetUserId: String): Account? {
        // メモリから取得
        DBCache.sMstUserCacheByUserId.get(targetUserId)?.let {
            logger.dd("found on DBCache [$targetUserId]")
            return it
        }
        // ファイルから取得
        val jsonFilePath = CoreProfileUtil.makeMastodonProfileJsonFilename(targetUserId)
        val cacheFileDataStore = AccountCacheFileDataStore(tabAccountIdWIN.accountId, jsonFilePath)
        val savedJsonString = cacheFileDataStore.loadAsString()

        // プロフィールキャッシュファイルがあれば返す
        savedJsonString?.let {
            logger.dd("loaded[$jsonFilePath]")
            return try {
                val mstObjectFactory = MastodonObjectFactory(logger)
                // createUser may return null, and that null is still returned from here. Only a
                // non-null Account is put into memory.
                mstObjectFactory.createUser(savedJsonString).also { statusJson ->
                    statusJson?.let {
                        DBCache.sMstUserCacheByUserId.put(targetUserId, statusJson)
                    }
                }
            } catch (e: MastodonException) {
                logger.e(e)
                null
            }
        } ?: run {
            logger.dd("キャッシュファイルなしまたは期限切れ[$jsonFilePath]")
        }
        // This is reached only when no file text was loaded, because every other path returns
        // earlier.
        return null
    }
}
