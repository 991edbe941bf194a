/*
 * Looks up a tweet Status by id in three tiers: the session-wide DBCache status cache, then the
 * raw-data database, then the Twitter API through TwStatusDataStore. getAsync runs
 * getFromLocalCache first and only reaches the network when both local tiers return null.
 */
package com.fennoria.core.repository

import com.fennoria.db_api.DBCache
import com.fennoria.db_api.RawDataRepository
import com.fennoria.domain.AccountId
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.Status
import twitter4j.TwitterException

class TwStatusRepository(private val logger: MyLogger) : KoinComponent {
    /**
     * Resolved lazily through Koin, passing this repository's logger as the parameter for building
     * the RawDataRepository.
     */
    private val rawDataRepository by inject<RawDataRepository> { parametersOf(logger) }

    suspend fun getAsync(
        statusId: Long,
        accountId: AccountId
    ): Status? {
        getFromLocalCache(statusId)?.let {
            return it
        }

        // DB にも存在しない場合は API から取得する
        return try {
            TwStatusDataStore(logger).fetchAsync(statusId, accountId).also {
                logger.dd("fetch from API")
            }
        } catch (e: TwitterException) {
            null
        }
    }

    fun getFromLocalCache(statusId: Long): Status? {
        // セッション中のキャッシュがあればそれを返す
        val sRawStatusCache = DBCache.sStatusCache
        sRawStatusCache.get(statusId)?.let {
            logger.dd("found on DBCache [$statusId]")
            return it
        }

        // キャッシュに無ければ DB から取得する
        rawDataRepository.loadStatus(statusId)?.let {
            logger.dd("found on DB [$statusId]")
            return it
        }
        return null
    }
}
