/*
 * Loads the relationship between one account and one user, preferring the stored copy unless a
 * reload is forced. Otherwise it fetches JSON through the subclass's loadJsonFromAPI and returns
 * whatever relation the subclass's saveJson builds from it. The data store is injected lazily
 * through Koin, with the logger passed as a parameter. loadAsyncOrNull wraps loadAsyncOrThrow and
 * turns any exception into null after logging it.
 */
package com.fennoria.core_fediverse.repository

import com.fennoria.db_api.FediverseRelationDataStore
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.FediverseRelation
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class AbstractRelationshipRepository(
    private val accountIdWIN: AccountIdWIN,
    private val userFullAcct: String,
    private val logger: MyLogger
) : KoinComponent {
    val fediverseRelationDataStore: FediverseRelationDataStore by inject { parametersOf(logger) }

    /**
     * Callers that can tolerate a missing relation use this; the exception has already been logged
     * once inside loadAsyncOrThrow before it is logged again here.
     */
    suspend fun loadAsyncOrNull(forceReload: Boolean): FediverseRelation? {
        return try {
            loadAsyncOrThrow(forceReload)
        } catch (e: Exception) {
            logger.ee(e)
            null
        }
    }

    @Suppress("SameParameterValue")
    suspend fun loadAsyncOrThrow(forceReload: Boolean): FediverseRelation {
        logger.dd { "start: forceReload[$forceReload]" }
        try {
            // The DB read, the network fetch and the save all run on the IO dispatcher, so callers
            // may invoke this from the main thread.
            return withContext(Dispatchers.IO) {
                if (!forceReload) {
                    // DB データがあれば返す
                    loadFromDB()?.let { return@withContext it }
                }

                // 未取得 or 強制再読み込み
                val json = loadJsonFromAPI()
                saveJson(json)
            }

        } catch (e: Exception) {
            logger.ee(e)
            // Rethrown so that callers of the throwing variant still see the failure after it is
            // logged.
            throw e
        }
    }

    fun loadFromDB(): FediverseRelation? {
        return fediverseRelationDataStore.getRelation(accountIdWIN, userFullAcct)
    }

    abstract suspend fun loadJsonFromAPI(): String

    abstract fun saveJson(json: String): FediverseRelation

    fun delete() {
        // The result of deleteRelation is only logged, not returned to the caller.
        val deleted = fediverseRelationDataStore.deleteRelation(accountIdWIN, userFullAcct)
        logger.dd { "delete[$deleted]" }
    }


}
