/*
 * Resolves a batch of Twitter statuses. Each status comes from TwStatusRepository's local cache
 * when present, and all remaining ids are fetched in a single API request.
 */
package com.fennoria.core.repository

import com.fennoria.domain.AccountId
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import twitter4j.Status
import twitter4j.TwitterException

class MultiStatusRepository(private val logger: MyLogger) : KoinComponent {
    suspend fun getAsync(ids: Array<Long>, tabAccountIdWIN: AccountId): Array<Status> {
        // ステータス情報をローカルキャッシュから取得
        val idListToRetrieveFromApi = mutableListOf<Long>()
        val statusList = HashMap<Long, twitter4j.Status>()
        val statusRepository = TwStatusRepository(logger)
        ids.forEach {
            statusRepository.getFromLocalCache(it)?.let { status ->
                statusList[it] = status
            } ?: run {
                idListToRetrieveFromApi.add(it)
            }
        }
        // APIから取得
        try {
            MultiStatusTwitterDataStore(logger).fetchAsync(idListToRetrieveFromApi.toTypedArray(), tabAccountIdWIN).also {
                logger.dd("fetch from API")
            }.forEach {
                statusList[it.id] = it
            }
        } catch (e: TwitterException) {
            // On TwitterException, the statuses already found in the cache are still returned.
            logger.ee(e)
        }

        // The output follows the order of ids. Ids found neither in the cache nor in the response
        // are dropped, and a repeated id gives repeated entries: for example, ids [5, 5] with 5
        // cached gives two statuses.
        return ids.mapNotNull { statusList[it] }.toTypedArray()
    }
}
