/*
 * Fetches a Misskey server's meta data as JSON and turns it into a Meta object by plugging three
 * overrides into AbstractCacheFileRepository: store names the cache file, loadJsonFromAPI supplies
 * the raw text and createObject parses it.
 */
package com.fennoria.core_fediverse.repository

import com.fennoria.core_fediverse.MisskeyObjectFactory
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.core_fediverse.util.meta
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.Stats
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.MyLogger
import misskey4j.entity.Meta

class MkyServerInfoRepository(
    logger: MyLogger,
    private val instanceName: InstanceName
) : AbstractCacheFileRepository<Meta>(logger) {
    /**
     * Uses the fixed AccountId("0") rather than a user's id, so all accounts share one cache file
     * per instance, named after that instance.
     */
    override val store: AccountCacheFileDataStore = AccountCacheFileDataStore(
        AccountId("0"),
        "server_info_${instanceName}.json"
    )

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API" }
        var jsonText = ""
        Stats.useNetworkConnection {
            val misskeyPublicInstance =
                Misskey4jUtil.getMisskeyPublicInstance(instanceName.rawValue)
            val meta = misskeyPublicInstance.meta().meta(true)
            // A null meta leaves jsonText as an empty string, and that empty string is what gets
            // returned.
            jsonText = meta?.json ?: ""
        }
        return jsonText
    }

    override fun createObject(jsonText: String): Meta {
        return MisskeyObjectFactory(logger).createMeta(jsonText)
    }
}
