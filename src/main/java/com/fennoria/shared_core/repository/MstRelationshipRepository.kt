/*
 * Fetches the Mastodon relationship between this account and one other user, caching it per user
 * in a file. loadJsonFromAPI calls the REST endpoint on the IO dispatcher while network use is
 * counted by Stats. It returns only the raw JSON body. createObject later turns that text into a
 * Relationship.
 */
package com.fennoria.shared_core.repository

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.mst_core.MastodonObjectFactory
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.collectJsonToByString
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Relationship
import mastodon4j.api.exception.MastodonException

class MstRelationshipRepository(
    private val accountIdWIN: AccountIdWIN,
    private val userId: String,
    logger: MyLogger,
) : AbstractCacheFileRepository<Relationship>(logger) {
    /**
     * The file name carries userId, so each target user gets its own cache file. The third
     * argument is 24*60*60 = 86400.
     */
    override val store = AccountCacheFileDataStore(
        accountIdWIN.accountId,
        "mst_relationship_$userId.json",
        24 * 60 * 60
    )

    override suspend fun loadJsonFromAPI(): String {
        logger.dd("load from API")
        val relationships = Stats.useNetworkConnection {
            withContext(Dispatchers.IO) {
                val client = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)

                // 取得する情報: json文字列
                val jsonList = HashMap<String, String>()

                // RESTをコール
                logger.dd("get target relationship")
                // Only one id is requested. collectJsonToByString stores each returned
                // relationship's raw body keyed by its id, so the lookup by userId picks out that
                // user's body.
                client.getAccounts().getRelationships(listOf(userId))
                    .collectJsonToByString(jsonList)
                    .execute()

                // jsonを返す
                jsonList[userId]
            }
        }
        // A missing body for userId becomes a MastodonException instead of an empty string.
        return relationships ?: throw MastodonException("failed to get relationship")
    }

    override fun createObject(jsonText: String): Relationship {
        return MastodonObjectFactory(logger).createRelationship(jsonText)
    }
}
