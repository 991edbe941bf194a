/*
 * Loads the hashtag trend list for one account from its Misskey server and parses it into Trend
 * objects, with AbstractCacheFileRepository using store, loadJsonFromAPI and createObject to cache
 * the JSON per account.
 */
package com.fennoria.core_fediverse.repository

import com.fennoria.core_fediverse.MisskeyObjectFactory
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.MyLogger
import misskey4j.api.request.hashtags.HashtagsTrendRequest
import misskey4j.entity.Trend

class MkyTrendRepository(
    private val accountIdWIN: AccountIdWIN,
    logger: MyLogger
) : AbstractCacheFileRepository<List<Trend>>(logger) {
    /**
     * Keyed by the account's own id, so each account keeps its own mky_trends.json instead of
     * sharing one file per server.
     */
    override val store: AccountCacheFileDataStore = AccountCacheFileDataStore(
        accountIdWIN.accountId,
        "mky_trends.json"
    )

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API" }
        var jsonText = ""
        Stats.useNetworkConnection {
            // Builds the account-bound instance from accountIdWIN, whereas the server-info
            // repository builds a public instance from the instance name alone.
            val misskeyInstance = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
            // get hashtag trend
            val resource =
                misskeyInstance.hashtags().trend(HashtagsTrendRequest.builder().build())
            jsonText = resource.json
        }
        return jsonText
    }

    override fun createObject(jsonText: String): List<Trend> {
        return MisskeyObjectFactory(logger).createMkyTrends(jsonText)
    }
}
