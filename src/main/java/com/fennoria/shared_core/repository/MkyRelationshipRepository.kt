/*
 * Fetches the Misskey relationship between the signed-in account and one user, and gives the
 * cache-backed base repository a per-user store, a raw-JSON loader and a parser. loadJsonFromAPI
 * returns the JSON text of a single relation object, and createObject turns that same text into a
 * Relation through MisskeyObjectFactory.
 */
package com.fennoria.shared_core.repository

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.mst_core.MisskeyObjectFactory
import com.fennoria.shared_core.util.Misskey4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import misskey4j.api.request.users.UsersRelationRequest
import misskey4j.entity.Relation
import mastodon4j.api.exception.MastodonException
import org.json.JSONArray

class MkyRelationshipRepository(
    private val accountIdWIN: AccountIdWIN,
    private val userId: String,
    logger: MyLogger
) : AbstractCacheFileRepository<Relation>(logger) {
    /**
     * The file name embeds userId, so each target user gets its own cache file under the account;
     * 86400L is passed where the other stores use the constructor's default.
     */
    override val store = AccountCacheFileDataStore(
        accountIdWIN.accountId,
        "mst_relationship_" + userId + ".json",
        86400L
    )

    override suspend fun loadJsonFromAPI(): String {
        logger.dd("load from API")
        // The request runs on Dispatchers.IO inside Stats.useNetworkConnection, whose return value
        // becomes the response.
        val response = Stats.useNetworkConnection {
            withContext(Dispatchers.IO) {
                Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
                    .users()
                    .relation(
                        UsersRelationRequest.builder()
                            .userId(listOf(userId))
                            .build()
                    )
            }
        }
        if (response.json != null) {
            // The API returns an array; only the relation for the single requested user is cached
            val jsonArray = JSONArray(response.json)
            // An empty array makes getJSONObject throw JSONException here.
            val jsonObject = jsonArray.getJSONObject(0)
            return jsonObject.toString()
        } else {
            throw MastodonException("failed to get relationship")
        }
    }

    override fun createObject(jsonText: String): Relation {
        val relation = MisskeyObjectFactory(logger).createRelation(jsonText)
        return relation
    }
}
