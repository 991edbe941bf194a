/*
 * Fetches one Mastodon account by id on the IO dispatcher and writes it to two caches: the raw
 * JSON text goes to a per-account profile file, and the parsed Account goes to the DBCache memory
 * map that MstUserRepository reads first.
 */
package com.fennoria.core.repository

import com.fennoria.shared_api.LastRequestDelegate
import com.fennoria.core.util.CoreProfileUtil
import com.fennoria.db_api.DBCache
import com.fennoria.domain.AccountIdWIN
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.collectJsonToByString
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Account

class MstUserDataStore(
    private val logger: MyLogger,
) {
    suspend fun fetchAsync(targetUserId: String, tabAccountIdWIN: AccountIdWIN, delegate: LastRequestDelegate): Account {
        return withContext(Dispatchers.IO) {
            val client = Mastodon4jUtil.getMastodonClient(tabAccountIdWIN, logger)
            // collectJsonToByString fills this map while the request executes. The raw text is
            // looked up below by targetUserId, so it has to be stored under that key.
            val rawJsonMap = HashMap<String, String>()
            val profileJson = delegate.withProfileRateLimit(null, "getAccount") {
                logger.dd("lookup target user[$targetUserId]")
                client.getAccounts().getAccount(targetUserId).collectJsonToByString(rawJsonMap).executeAndGetValue()
            }
            // プロフィールキャッシュへ保存
            val profileRawJsonString = rawJsonMap[targetUserId]!!
            val userId = profileJson.id
            // The file name comes from the id in the response. The memory entry below is keyed by
            // the requested targetUserId.
            val jsonFilePath = CoreProfileUtil.makeMastodonProfileJsonFilename(userId)
            AccountCacheFileDataStore(tabAccountIdWIN.accountId, jsonFilePath).saveAsString(profileRawJsonString)
            logger.dd("saved [$jsonFilePath]")

            // メモリキャッシュへ保存
            DBCache.sMstUserCacheByUserId.put(targetUserId, profileJson)
            profileJson
        }
    }
}
