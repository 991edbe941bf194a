/*
 * Fetches the announcements of one account's server as raw JSON text and turns that text into a
 * list of Announcement objects, with caching left to the base repository through the store.
 * loadJsonFromAPI runs the network call on the IO dispatcher inside Stats.useNetworkConnection,
 * and createObject parses whatever text it returned.
 */
package com.fennoria.shared_core.repository

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.mst_core.MastodonObjectFactory
import com.fennoria.shared_core.util.Mastodon4jUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.toCommaSeparatedString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Announcement

class MstAnnouncementsRepository(
    private val accountIdWIN: AccountIdWIN,
    logger: MyLogger
) : AbstractCacheFileRepository<List<Announcement>>(logger) {
    /**
     * The cache file belongs to this account and is named after its instance, so each
     * account-and-instance pair gets its own cache.
     */
    override val store = AccountCacheFileDataStore(accountIdWIN.accountId, "announcements_${accountIdWIN.instanceName}.json", 900L)

    override suspend fun loadJsonFromAPI(): String {
        logger.dd("load from API")
        // Filled only by the doOnJsonArray callback, so an empty string is returned if the
        // callback never runs.
        var jsonText = ""
        Stats.useNetworkConnection {
            withContext(Dispatchers.IO) {
                Mastodon4jUtil.getMastodonClient(accountIdWIN, logger).getAnnouncements()
                    .getAnnouncements()
                    .doOnJsonArray { jsonArray ->
                        logger.dd("jsonArray: $jsonArray")
                        jsonText = jsonArray
                    }
                    .execute()
            }
        }
        logger.dd("loaded from API[${jsonText.length.toCommaSeparatedString}]")
        return jsonText
    }

    override fun createObject(jsonText: String): List<Announcement> {
        // Unparseable or null results become an empty list, so callers never get null.
        return MastodonObjectFactory(logger).createAnnouncements(jsonText) ?: emptyList()
    }
}
