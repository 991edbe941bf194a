/*
 * Fetches one instance's Misskey server meta information and parses it into a Meta, with a cache
 * file shared by all accounts. loadJsonFromAPI uses a public client keyed only by instance name,
 * and createObject parses the text with MisskeyObjectFactory.createMeta.
 */
package com.fennoria.shared_core.repository

import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.Stats
import com.fennoria.mst_core.MisskeyObjectFactory
import com.fennoria.shared_core.util.Misskey4jUtil
import com.fennoria.shared_core.util.meta
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import misskey4j.entity.Meta

class MkyServerInfoRepository(
    logger: MyLogger,
    private val instanceName: InstanceName
) : AbstractCacheFileRepository<Meta>(logger) {
    /**
     * AccountId("0") stands in for a real account, so every account on this instance reads the
     * same cache file.
     */
    override val store = AccountCacheFileDataStore(
        AccountId("0"),
        "server_info_" + instanceName + ".json"
    )

    override suspend fun loadJsonFromAPI(): String {
        logger.dd("load from API")

        var jsonText = ""
        Stats.useNetworkConnection {
            withContext(Dispatchers.IO) {
                val api = Misskey4jUtil.getMisskeyPublicInstance(instanceName.rawValue)
                val response = api.meta().meta(true)
                // A null response or null json becomes an empty string, which is returned without
                // throwing.
                jsonText = response?.json ?: ""
            }
        }
        return jsonText
    }

    override fun createObject(jsonText: String): Meta {
        val meta = MisskeyObjectFactory(logger).createMeta(jsonText)
        return meta
    }

}
