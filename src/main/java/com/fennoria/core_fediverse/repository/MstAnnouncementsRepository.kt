/*
 * Supplies a Mastodon account's announcements through three overrides of
 * AbstractCacheFileRepository. store names a per-account file tagged with the instance name,
 * loadJsonFromAPI fetches the raw JSON array over the network, and createObject turns that text
 * into a list.
 */
package com.fennoria.core_fediverse.repository

import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.MastodonObjectFactory
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.MyLogger
import jp.quasatro.util.getToCommaSeparatedString
import mastodon4j.api.entity.Announcement

class MstAnnouncementsRepository(private val accountIdWIN: AccountIdWIN, logger: MyLogger) :
    AbstractCacheFileRepository<List<Announcement>>(logger) {
    /**
     * expireSec 900 keeps the cached file for 15 minutes.
     */
    override val store: AccountCacheFileDataStore = AccountCacheFileDataStore(
            accountId = accountIdWIN.accountId,
            cacheFilename = "announcements_${accountIdWIN.instanceName}.json",
            expireSec = 900L
        )

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API" }

        // This is filled only by the doOnJsonArray callback. If the callback never fires, an empty
        // string is returned.
        var jsonText = ""
        Stats.useNetworkConnection {
            val req = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)
                .announcements
                .getAnnouncements()
                .doOnJsonArray { jsonArray ->
                    logger.dd { "jsonArray: $jsonArray" }
                    jsonText = jsonArray
                }
            // Executing the request is what fires doOnJsonArray. The value it returns is discarded
            // because only the raw text is returned.
            req.executeAndGetValue()
        }
        logger.dd { "loaded from API[${jsonText.length.getToCommaSeparatedString()}]" }
        return jsonText
    }

    override fun createObject(jsonText: String): List<Announcement> {
        // A null from the factory becomes an empty list, so callers always receive a non-null
        // list.
        return MastodonObjectFactory(logger).createAnnouncements(jsonText) ?: listOf()
    }
}
