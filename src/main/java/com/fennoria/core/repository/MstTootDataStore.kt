/*
 * Fetches one Mastodon status from the server on the IO dispatcher. It keeps the raw JSON in the
 * database and the parsed object in the in-memory status cache. A MastodonException is logged and
 * rethrown, so callers decide how to handle the failure.
 */
package com.fennoria.core.repository

import com.fennoria.db_api.DBCache
import com.fennoria.db_api.RawDataRepository
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.RowType
import com.fennoria.domain.Stats
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.collectJsonToByString
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class MstTootDataStore(private val logger: MyLogger) : KoinComponent {
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }

    suspend fun fetchAsync(statusId: String, tabAccountIdWIN: AccountIdWIN): Status {
        val client = Mastodon4jUtil.getMastodonClient(tabAccountIdWIN, logger)
        return try {
            // fetch
            withContext(Dispatchers.IO) {
                // collectJsonToByString is expected to fill this map with raw JSON keyed by id.
                // The lookup below needs an entry under the requested statusId, and !! throws if
                // there is none.
                val mapIdToJsonString = HashMap<String, String>()
                val response = Stats.useNetworkConnection {
                    client.statuses.getStatus(statusId)
                        .collectJsonToByString(mapIdToJsonString)
                        .executeAndGetValue()
                }
                val jsonString = mapIdToJsonString[statusId]!!

                // DB に保存
                val ok = saveToDatabase(jsonString, statusId)
                if (!ok) {
                    logger.ee("DB 保存失敗[$statusId]")
                }
                DBCache.sMstStatusCache.put(statusId, response)

                response
            }
        } catch (e: MastodonException) {
            logger.e(e)
            throw e
        }
    }

    private fun saveToDatabase(jsonString: String, statusId: String): Boolean {
        // save to database
        val elapsedTimer = System.currentTimeMillis()
        val saved = rawDataRepository.saveStatusJson(statusId, jsonString, RowType.MST_STATUS)
        logger.ddWithElapsedTime("saved [$saved] elapsed[{elapsed}ms]", elapsedTimer)
        return saved
    }
}
