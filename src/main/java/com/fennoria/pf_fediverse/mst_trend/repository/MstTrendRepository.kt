/*
 * Fetches the account's Mastodon trending tags and turns them into a list of Tag objects, with the
 * JSON kept in a per-account cache file named mst_trends.json by the base repository.
 * loadJsonFromAPI picks the trends endpoint from the instance version, collects each returned
 * entity's JSON into one array, and runs the call inside a rate-limit wrapper. createObject later
 * parses that array text back into tags.
 */
package com.fennoria.pf_fediverse.mst_trend.repository

import com.fennoria.core_fediverse.LastMastodonRequestDelegate
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.loadMstInstanceInfoFromFileOrNull
import com.fennoria.core_fediverse.MastodonObjectFactory
import com.fennoria.core_fediverse.util.versionLong
import com.fennoria.domain.AccountIdWIN
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.Tag
import org.json.JSONArray
import org.json.JSONObject

class MstTrendRepository(
    private val accountIdWIN: AccountIdWIN,
    logger: MyLogger,
) : AbstractCacheFileRepository<List<Tag>>(logger) {

    override val store = AccountCacheFileDataStore(accountIdWIN.accountId, "mst_trends.json")

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API" }

        // Mastodon Trends API
        // 取得した各エンティティのJSONをここに集める
        val entityArray = JSONArray()

        val rateLimitInfo = LastMastodonRequestDelegate(logger).withProfileRateLimit("/m/trends/tags", "getTrendsTags") {
            val mastodonClient = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)
            val instanceInfo = loadMstInstanceInfoFromFileOrNull(accountIdWIN.instanceName, logger)
            // When the saved instance info cannot be loaded, the version falls back to 0. That is
            // below 3.5.0, so such instances always get the older getTrends endpoint.
            val instanceVersionLong = instanceInfo?.versionLong ?: 0L
            if (instanceVersionLong >= Mastodon4jUtil.getInstanceVersionLong("3.5.0")) {
                mastodonClient.trends.getTrendsTags()
                    .doOnJson { json, _ -> entityArray.put(JSONObject(json)) }
                    .execute()
            } else {
                mastodonClient.trends.getTrends()
                    .doOnJson { json, _ -> entityArray.put(JSONObject(json)) }
                    .execute()
            }
        }
        rateLimitInfo.value

        return entityArray.toString()
    }

    override fun createObject(jsonText: String): List<Tag> {
        // A null result from the factory becomes an empty list, so callers never receive null.
        return MastodonObjectFactory(logger).createTags(jsonText) ?: emptyList()
    }
}
