/*
 * Fetches the Misskey announcements for one account and parses them into a list of Announcements.
 * loadJsonFromAPI returns the raw JSON text of the response, createObject turns such text into
 * objects, and store names the account cache file that the base class works with.
 */
package com.fennoria.core_fediverse.repository

import com.fennoria.core_fediverse.MisskeyObjectFactory
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.toCommaSeparatedString
import jp.quasatro.util.MyLogger
import misskey4j.api.request.AnnouncementsRequest
import misskey4j.entity.Announcements

class MkyAnnouncementsRepository(
    private val accountIdWIN: AccountIdWIN,
    logger: MyLogger
) : AbstractCacheFileRepository<List<Announcements>>(logger) {

    /**
     * The file name carries the instance name, and the extra argument 15 * 60 = 900 is given only
     * here; the antenna and channel stores pass just the account id and a fixed name.
     */
    override val store = AccountCacheFileDataStore(accountIdWIN.accountId, "mky_announcements_${accountIdWIN.instanceName}.json", 15 * 60)

    override suspend fun loadJsonFromAPI(): String {

        logger.dd { "load from API" }
        // The value of the block, the API response, becomes requestObject, so no captured variable
        // is needed.
        val requestObject = Stats.useNetworkConnection {
            val mky = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
            mky.announcements().announcements(
                AnnouncementsRequest.builder().build()
            )
        }
        // The response's own JSON text is returned as is, not a re-serialized list.
        val jsonText = requestObject.json
        logger.dd { "loaded from API[${jsonText.length.toCommaSeparatedString}]" }
        return jsonText
    }

    override fun createObject(jsonText: String): List<Announcements> {
        return MisskeyObjectFactory(logger).createAnnouncements(jsonText)
    }
}
