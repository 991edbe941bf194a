/*
 * Fetches the Misskey announcements for one account and keeps them as JSON in a per-account cache
 * file. The three overrides give AbstractCacheFileRepository its file store, a parser from JSON
 * text to List<Announcements> and a network loader that returns the raw response JSON.
 */
package com.fennoria.shared_core.repository

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.mst_core.MisskeyObjectFactory
import com.fennoria.shared_core.util.Misskey4jUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.toCommaSeparatedString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import misskey4j.api.request.AnnouncementsRequest
import misskey4j.entity.Announcements

// Misskeyお知らせリポジトリ
class MkyAnnouncementsRepository(
    private val accountIdWIN: AccountIdWIN,
    logger: MyLogger
) : AbstractCacheFileRepository<List<Announcements>>(logger) {

    /**
     * The file name includes the instance name, so each instance of the same account gets its own
     * cache file.
     */
    override val store: AccountCacheFileDataStore = AccountCacheFileDataStore(
        accountIdWIN.accountId,
        "mky_announcements_${accountIdWIN.instanceName}.json",
        900L
    )

    override fun createObject(jsonText: String): List<Announcements> {
        return MisskeyObjectFactory(logger).createAnnouncements(jsonText)
    }

    /**
     * The request is built with no options. It runs on Dispatchers.IO inside
     * Stats.useNetworkConnection, and the raw JSON from the response is returned unparsed.
     */
    override suspend fun loadJsonFromAPI(): String {
        logger.dd("load from API")
        val result = Stats.useNetworkConnection {
            withContext(Dispatchers.IO) {
                val misskey4j = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
                misskey4j.announcements()
                    .announcements(
                        AnnouncementsRequest.builder()
                            .build()
                    )
            }
        }
        logger.dd("loaded from API[${result.json.length.toCommaSeparatedString}]")
        return result.json
    }
}
