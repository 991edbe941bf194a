/*
 * Batch counterpart of MstRelationshipRepository: one relationships request for many Mastodon
 * users, mapped into FediverseRelation values keyed by full acct and returned without being saved.
 */
package com.fennoria.core_fediverse.repository

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.FediverseRelation
import com.fennoria.domain.Stats
import com.fennoria.main_usecase_api.FediverseRelationAsyncFetcher
import com.fennoria.shared_core.util.Mastodon4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The relations of one Mastodon account to several users, with one relationships request. Users
 * the server returns nothing for are left out of the result.
 */
class MstRelationshipsRepository(
    private val accountIdWIN: AccountIdWIN,
    private val logger: MyLogger,
) {
    suspend fun loadAsync(list: List<FediverseRelationAsyncFetcher.ReserveInfo>): List<FediverseRelation> {
        val relationships = Stats.useNetworkConnection {
            // execute() blocks, so it runs on the IO dispatcher; value is the parsed list of
            // relationships.
            withContext(Dispatchers.IO) {
                Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)
                    .getAccounts()
                    .getRelationships(list.map { it.userId })
                    .execute()
                    .value
            }
        }
        logger.dd { "relationships[${relationships.size}] of [${list.size}]" }

        // Turns each relationship's id back into the full acct given for it; a repeated userId
        // keeps the last full acct.
        val userIdToFullAcct = list.associate { it.userId to it.userFullAcct }
        val now = System.currentTimeMillis()
        // Followed-by, blocked-by and showing-reblogs map to isFollowed, isBlocked and
        // isShowBoost. A relationship for an id not in list is skipped, and all results share one
        // timestamp.
        return relationships.mapNotNull { r ->
            val userFullAcct = userIdToFullAcct[r.id] ?: return@mapNotNull null
            FediverseRelation(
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
        }
    }
}
