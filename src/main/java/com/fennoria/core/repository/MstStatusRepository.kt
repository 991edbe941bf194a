/*
 * Resolves a Mastodon status by id by checking the in-memory status cache, then the raw-data
 * database, and only then fetching through MstTootDataStore. A hit from either local layer is
 * returned as it is, and a database hit is not copied into the memory cache here.
 */
package com.fennoria.core.repository

import com.fennoria.db_api.DBCache
import com.fennoria.db_api.RawDataRepository
import com.fennoria.domain.AccountIdWIN
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class MstStatusRepository(private val logger: MyLogger) : KoinComponent {
    private val rawDataRepository : RawDataRepository by inject { parametersOf(logger) }

    suspend fun getAsync(statusId: String, tabAccountIdWIN: AccountIdWIN): Status? {
        val resultFromLocalCache = getFromLocalCache(statusId)
        if (resultFromLocalCache != null) {
            return resultFromLocalCache
        }
        try {
            val dataStore = MstTootDataStore(logger)
            val status = dataStore.fetchAsync(statusId, tabAccountIdWIN)
            logger.dd("fetch from API")
            return status
        } catch (e: MastodonException) {
        }
        return null
    }

    private fun getFromLocalCache(statusId: String): Status? {
        // メモリ上のキャッシュから取得
        val cachedStatus = DBCache.sMstStatusCache.get(statusId)
        // type only labels the log line with the layer that answered.
        var type = "DBCache"

        var status: Status? = cachedStatus

        if (status == null) {
            // DB から取得
            val jsonEntity = rawDataRepository.loadMstStatus(statusId)
            status = jsonEntity
            type = "DB"
        }

        if (status != null) {
            logger.dd("found on $type [$statusId]")
        }

        return status
    }
}
