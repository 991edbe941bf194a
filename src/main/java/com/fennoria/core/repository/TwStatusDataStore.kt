/*
 * Fetches a single tweet by id for a given account, stores its raw JSON through an injected
 * RawDataRepository and keeps the parsed Status in DBCache.sStatusCache. fetchAsync makes the
 * network call on Dispatchers.IO. A failed database save is only logged, but missing raw JSON
 * aborts the call with a TwitterException. That exception is logged and rethrown to the caller.
 */
package com.fennoria.core.repository

import com.fennoria.db_api.DBCache
import com.fennoria.db_api.RawDataRepository
import com.fennoria.domain.AccountId
import com.fennoria.domain.RowType
import com.fennoria.domain.Stats
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.Status
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory

class TwStatusDataStore(private val logger: MyLogger) : KoinComponent {
    /**
     * The repository is resolved lazily through Koin on first use, with this store's logger passed
     * as its parameter.
     */
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }

    suspend fun fetchAsync(statusId: Long, id: AccountId): Status {
        val twitter = Twitter4JUtil.getTwitterInstance(id)
        try {
            return withContext(Dispatchers.IO) {
                val status = Stats.useNetworkConnection {
                    twitter.showStatus(statusId)
                }

                status?.let {
                    TwitterObjectFactory.getRawJSON(status)?.let {
                        // A false result from the save is only logged; the status is still put
                        // into the memory cache and returned.
                        if (!saveToDatabase(it, statusId)) {
                            logger.ee("DB 保存失敗[$statusId]")
                        }
                    } ?: run {
                        logger.ee("json is null, status[$statusId]")
                        // This is caught by the outer catch, logged and rethrown, and the status
                        // is then not put into the memory cache.
                        throw TwitterException("cannot get original json")
                    }

                    // メモリキャッシュに格納
                    DBCache.sStatusCache.put(statusId, status)
                }
                return@withContext status
            }!!
        } catch (e: TwitterException) {
            logger.e(e)
            throw e
        }
    }

    private fun saveToDatabase(jsonString: String, statusId: Long): Boolean {
        val startTime = System.currentTimeMillis()
        // The status id is stored as a string key with RowType.STATUS, and the elapsed time is
        // measured from startTime.
        return rawDataRepository.saveStatusJson(statusId.toString(), jsonString, RowType.STATUS)
            .also { logger.ddWithElapsedTime("saved [$it] elapsed[{elapsed}ms]", startTime) }
    }
}
