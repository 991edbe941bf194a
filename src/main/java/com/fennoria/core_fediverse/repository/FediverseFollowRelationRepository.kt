/*
 * Keeps an in-memory map from user full acct to follow relation for one account, filled from the
 * relation data store and then patched by single updates. loadAsync decides "loaded" purely by the
 * map being non-empty, so an account with no stored relations is queried again on every call.
 * While a load runs, a marker is placed in Stats.sRunningTaskSet and is removed in a finally block
 * whether the load succeeds or fails. The update methods write into the same map that loadSync
 * fills.
 */
package com.fennoria.core_fediverse.repository

import com.fennoria.db_api.FediverseRelationDataStore
import com.fennoria.db_api.FollowRelation
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.FediverseRelation
import com.fennoria.domain.Stats
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class FediverseFollowRelationRepository(private val accountIdWIN: AccountIdWIN) : KoinComponent {
    private val logger = MyLogger("")
    private val fediverseRelationDataStore: FediverseRelationDataStore by inject { parametersOf(logger) }
    private val mFullAcctToFollowRelationsMap = hashMapOf<String, FollowRelation>()

    fun clear() {
        mFullAcctToFollowRelationsMap.clear()
    }

    fun getByFullAcct(fullAcct: String): FollowRelation? {
        return mFullAcctToFollowRelationsMap.get(fullAcct)
    }

    /**
     * An empty map counts as not loaded, even right after a load that found nothing.
     */
    fun isLoaded() = mFullAcctToFollowRelationsMap.isNotEmpty()

    suspend fun loadAsync(forceReload: Boolean): Boolean {
        // Both branches yield true, so a normal return always reports true, and failures surface
        // only as exceptions.
        val result = try {
            withContext(Dispatchers.Default) {
                logger.dd { "start" }
                // For example, with 3 cached entries and forceReload false, this returns without
                // touching the store; with forceReload true, it reloads.
                if (isLoaded() && !forceReload) {
                    true // already loaded
                } else {
                    Stats.sRunningTaskSet.add("FediverseFollowRelationRepository")
                    delay(200) // 若干時間をずらす
                    loadSync()
                    true
                }
            }
        } finally {
            // This also runs on the already-loaded path, where no marker was added.
            Stats.sRunningTaskSet.remove("FediverseFollowRelationRepository")
        }
        logger.dd { "done [$result]" }
        return result
    }

    fun loadSync() {
        // The store fills the passed map in place; the map is not cleared first, so entries absent
        // from the store survive a reload.
        fediverseRelationDataStore.getAllRelations(accountIdWIN, mFullAcctToFollowRelationsMap)
    }

    fun update(userFullAcct: String, relation: FollowRelation?) {
        // A null relation removes the user's entry instead of storing null.
        if (relation == null) {
            mFullAcctToFollowRelationsMap.remove(userFullAcct)
        } else {
            mFullAcctToFollowRelationsMap.put(userFullAcct, relation)
        }
    }

    fun updateByFediverseRelation(fediverseRelation: FediverseRelation) {
        // Only the following flag, followed flag and update time are kept from the full relation.
        val followRelation = FollowRelation(
            fediverseRelation.isFollowing,
            fediverseRelation.isFollowed,
            fediverseRelation.updatedAt
        )
        mFullAcctToFollowRelationsMap[fediverseRelation.userFullAcct] = followRelation
    }

    /**
     * Relations are applied in list order, so a later entry for the same user overwrites an
     * earlier one.
     */
    fun updateByFediverseRelations(relations: List<FediverseRelation>) {
        relations.forEach { fediverseRelation ->
            updateByFediverseRelation(fediverseRelation)
        }
    }


}
