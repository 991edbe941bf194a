/*
 * Fetches, in one users/relation call, how the account relates to a batch of Misskey users. Each
 * answer becomes a FediverseRelation keyed by the user's full acct. The result is only returned;
 * nothing is written to the relation store here.
 */
package com.fennoria.core_fediverse.repository

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.FediverseRelation
import com.fennoria.domain.Stats
import com.fennoria.main_usecase_api.FediverseRelationAsyncFetcher
import com.fennoria.shared_core.util.Misskey4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import misskey4j.api.request.users.UsersRelationRequest

/**
 * The relations of one Misskey account to several users, with one users/relation request. Users
 * the server returns nothing for are left out of the result.
 */
class MkyRelationshipsRepository(
    private val accountIdWIN: AccountIdWIN,
    private val logger: MyLogger,
) {
    suspend fun loadAsync(list: List<FediverseRelationAsyncFetcher.ReserveInfo>): List<FediverseRelation> {
        val relations = Stats.useNetworkConnection {
            // The blocking request and its get() run on the IO dispatcher, wrapped by
            // Stats.useNetworkConnection.
            withContext(Dispatchers.IO) {
                Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
                    .users()
                    .relation(
                        UsersRelationRequest.builder()
                            .userId(list.map { it.userId })
                            .build()
                    )
                    .get()
            }
        }
        logger.dd { "relations[${relations.size}] of [${list.size}]" }

        // Maps the server's user id back to the full acct asked for; if a userId appears twice in
        // list, the later full acct wins.
        val userIdToFullAcct = list.associate { it.userId to it.userFullAcct }
        val now = System.currentTimeMillis()
        // Relations for ids not in the request are dropped: asking for u1 and u2 and getting back
        // only u1 yields one relation. Every relation shares the same timestamp, now.
        return relations.mapNotNull { r ->
            val userFullAcct = userIdToFullAcct[r.id] ?: return@mapNotNull null
            FediverseRelation(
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
        }
    }
}
