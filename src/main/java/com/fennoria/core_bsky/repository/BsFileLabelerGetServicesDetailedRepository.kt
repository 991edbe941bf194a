/*
 * Fetches the service views of the given labeler DIDs in one API call and parses the returned JSON
 * into the library's response type for the cache base class. All DIDs in the list go into that
 * single request. The call runs through network accounting, profiling and the auto-retrying
 * client.
 */
package com.fennoria.core_bsky.repository

import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.MyLogger
import work.socialhub.kbsky.internal.share._InternalUtility
import work.socialhub.kbsky.api.entity.app.bsky.labeler.LabelerGetServicesRequest
import work.socialhub.kbsky.api.entity.app.bsky.labeler.LabelerGetServicesResponse

/**
 * The detailed views (with label definitions) of the account's labelers, cached per account.
 */
class BsFileLabelerGetServicesDetailedRepository(
    private val accountIdWIN: AccountIdWIN,
    logger: MyLogger,
    private val labelers: List<String>,
) : AbstractCacheFileRepository<LabelerGetServicesResponse>(logger) {

    override val store = AccountCacheFileDataStore(accountIdWIN.accountId, "bs_labeler_services.json")

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API" }
        var jsonText = ""
        Stats.useNetworkConnection {
            LastBlueskyRequestDelegate(logger).withProfile("/b/getServices", "getServices") {
                jsonText = Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                    client.bluesky.labeler().getServices(LabelerGetServicesRequest(client.authProvider).apply {
                        // The list is handed over as given, in its own order and with any repeats
                        // it holds.
                        dids = labelers
                        // Asks for the detailed form of each view rather than the basic one.
                        detailed = true
                    }).json
                }
            }
        }
        return jsonText
    }

    override fun createObject(json: String): LabelerGetServicesResponse {
        return _InternalUtility.fromJson<LabelerGetServicesResponse>(json)
    }
}
