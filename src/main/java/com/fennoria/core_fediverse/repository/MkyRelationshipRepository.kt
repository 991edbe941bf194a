package com.fennoria.core_fediverse.repository

import com.fennoria.core_fediverse.MisskeyObjectFactory
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.FediverseRelation
import com.fennoria.domain.Stats
import jp.quasatro.util.MyLogger
import misskey4j.api.request.users.UsersRelationRequest
import org.json.JSONArray

/**
 * The relation between the account and one Misskey user (userId on the account's instance), kept
 * in the relation store under userFullAcct.
 */
class MkyRelationshipRepository(
    private val accountIdWIN: AccountIdWIN,
    private val userFullAcct: String,
    private val userId: String,
    private val logger: MyLogger,
) : AbstractRelationshipRepository(accountIdWIN, userFullAcct, logger) {

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API" }
        val response = Stats.useNetworkConnection {
            Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
                .users()
                .relation(
                    UsersRelationRequest.builder()
                        .userId(listOf(userId))
                        .build()
                )
        }
        // The API returns an array; only one user is asked for, so its first item is the relation.
        return JSONArray(response.json!!).getJSONObject(0).toString()
    }

    override fun saveJson(json: String): FediverseRelation {
        val r = MisskeyObjectFactory(logger).createRelation(json)
        val now = System.currentTimeMillis()
        val relation = FediverseRelation(
            accountIdWIN.accountId.rawValue,
            accountIdWIN.instanceName.rawValue,
            userFullAcct,
            isFollowing = r.isFollowing,
            isFollowed = r.isFollowed,
            isBlocking = r.blocking == true,
            isBlocked = r.blocked == true,
            // The relation of Misskey has no boost switch (that is a Mastodon follow setting).
            isShowBoost = false,
            createdAt = now,
            updatedAt = now,
        )
        fediverseRelationDataStore.saveRelation(relation)
        return relation
    }
}
