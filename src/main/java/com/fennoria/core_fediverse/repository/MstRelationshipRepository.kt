package com.fennoria.core_fediverse.repository

import com.fennoria.core_fediverse.MastodonObjectFactory
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.FediverseRelation
import com.fennoria.domain.Stats
import com.fennoria.domain_fediverse.toFullAcct
import com.fennoria.shared_core.util.Mastodon4jUtil
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Relationship

/**
 * The relation between the account and one Mastodon user (userId on the account's instance), kept
 * in the relation store under userFullAcct. No file held it; written from the Mastodon screens'
 * calls (the timeline's follow/unfollow and relationship loader, the profile's boost switch) as the
 * Misskey one.
 */
class MstRelationshipRepository(
    private val accountIdWIN: AccountIdWIN,
    private val userFullAcct: String,
    private val userId: String,
    private val logger: MyLogger,
) : AbstractRelationshipRepository(accountIdWIN, userFullAcct, logger) {

    constructor(accountIdWIN: AccountIdWIN, user: Account, logger: MyLogger) :
        this(accountIdWIN, user.toFullAcct(accountIdWIN.instanceName), user.id, logger)

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API" }
        var json: String? = null
        Stats.useNetworkConnection {
            Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)
                .accounts
                .getRelationships(listOf(userId))
                .doOnJson { j, _ -> if (json == null) json = j }
                .execute()
        }
        // Only one user is asked for, so the first item of the answer is the relation.
        return json ?: throw IllegalStateException("no relationship of [$userFullAcct]")
    }

    override fun saveJson(json: String): FediverseRelation {
        return save(MastodonObjectFactory(logger).createRelationship(json))
    }

    /**
     * Stores the relationship the server answered and returns it as the app's relation.
     */
    fun save(r: Relationship): FediverseRelation {
        val now = System.currentTimeMillis()
        val relation = FediverseRelation(
            accountIdWIN.accountId.rawValue,
            accountIdWIN.instanceName.rawValue,
            userFullAcct,
            isFollowing = r.isFollowing,
            isFollowed = r.isFollowedBy,
            isBlocking = r.isBlocking,
            isBlocked = r.isBlockedBy,
            isShowBoost = r.isShowingReblogs,
            createdAt = now,
            updatedAt = now,
        )
        fediverseRelationDataStore.saveRelation(relation)
        return relation
    }
}
