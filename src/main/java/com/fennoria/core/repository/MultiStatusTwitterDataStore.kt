/*
 * Looks up a batch of tweets by id on the IO dispatcher, then saves each one's raw JSON through
 * the injected repository and puts it into the shared status cache before returning all of them as
 * an array. Twitter errors are logged and rethrown, while a failed database save is only logged
 * and does not stop the batch.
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

class MultiStatusTwitterDataStore(
    private val logger: MyLogger
) : KoinComponent {
    /**
     * Resolved lazily through Koin on first use, with this store's logger passed as the
     * construction parameter.
     */
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }

    suspend fun fetchAsync(statusIds: Array<Long>, accountId: AccountId): Array<Status> {
        val twitter = Twitter4JUtil.getTwitterInstance(accountId)
        return try {
            withContext(Dispatchers.IO) {
                val statusList = Stats.useNetworkConnection {
                    twitter.lookup(*statusIds.toLongArray())
                }

                // Store each fetched status as raw JSON and in the in-memory cache
                if (statusList != null) {
                    for (status in statusList) {
                        val statusId = status.id
                        val json = TwitterObjectFactory.getRawJSON(status)
                        // A missing JSON aborts the whole batch; statuses handled earlier in the
                        // loop stay saved and cached.
                        if (json == null) {
                            logger.ee("json is null, status[$statusId]")
                            throw TwitterException("cannot get original json")
                        }
                        if (!saveToDatabase(json, statusId)) {
                            logger.ee("DB 保存失敗[${statusId}]")
                        }
                        // Cached even when the database save above failed.
                        DBCache.sStatusCache.put(statusId, status)
                    }
                }

                statusList!!.toTypedArray()
            }
        } catch (e: TwitterException) {
            logger.e(e)
            throw e
        }
    }

    /**
     * Returns the repository's result so the caller can log a failure; the elapsed time is
     * measured from just before the save.
     */
    private fun saveToDatabase(json: String, statusId: Long): Boolean {
        val startTime = System.currentTimeMillis()

        val saved = rawDataRepository.saveStatusJson(statusId.toString(), json, RowType.STATUS)
        logger.ddWithElapsedTime("saved [$saved] elapsed[{elapsed}ms]", startTime)

        return saved
    }

}
