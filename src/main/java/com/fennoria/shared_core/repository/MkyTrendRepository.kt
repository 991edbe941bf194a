/*
 * Fetches an account's trending hashtags from Misskey and parses them into a list of Trend
 * objects, cached by the base repository in a per-account file. loadJsonFromAPI returns the raw
 * JSON text, and createObject converts it with MisskeyObjectFactory.
 */
package com.fennoria.shared_core.repository

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.mst_core.MisskeyObjectFactory
import com.fennoria.shared_core.util.Misskey4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import misskey4j.api.request.hashtags.HashtagsTrendRequest
import misskey4j.entity.Trend

class MkyTrendRepository(
    private val accountIdWIN: AccountIdWIN,
    logger: MyLogger
) : AbstractCacheFileRepository<List<Trend>>(logger) {
    /**
     * The file name has no instance or user part, so each account has exactly one trends cache.
     */
    override val store = AccountCacheFileDataStore(
        accountIdWIN.accountId, "mky_trends.json"
    )

    override suspend fun loadJsonFromAPI(): String {
        logger.dd("load from API")
        var jsonText = ""
        Stats.useNetworkConnection {
            withContext(Dispatchers.IO) {
                val response = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger).hashtags()
                    .trend(HashtagsTrendRequest.builder().build())
                // The result leaves the network wrapper only through this assignment to the
                // captured local; the request is built with no parameters set.
                jsonText = response.json
            }
        }
        return jsonText
    }

    override fun createObject(jsonText: String): List<Trend> {
        return MisskeyObjectFactory(logger).createMkyTrends(jsonText)
    }
}
