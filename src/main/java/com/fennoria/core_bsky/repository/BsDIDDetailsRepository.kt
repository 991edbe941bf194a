/*
 * Fetches and caches the DID document of one did as a JSON file in the account's cache directory.
 * The overrides give the base repository its file, a way to load the JSON from the network and a
 * way to parse it.
 */
package com.fennoria.core_bsky.repository

import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.domain.AccountId
import com.fennoria.domain.Stats
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.MyLogger
import work.socialhub.kbsky.PLCDirectoryFactory
import work.socialhub.kbsky.internal.share._InternalUtility
import work.socialhub.kbsky.model.plc.DIDDetails

/**
 * The DID document of a did (from the PLC directory), cached in the account's cache directory.
 * BlueskyClient reads the account's PDS endpoint from it.
 */
class BsDIDDetailsRepository(
    accountId: AccountId,
    private val did: String,
    logger: MyLogger,
) : AbstractCacheFileRepository<DIDDetails>(logger) {

    /**
     * The did is part of the file name, so each did has its own file for each account.
     */
    override val store = AccountCacheFileDataStore(accountId, "bs_did_details_${did}.json")

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API" }
        var jsonText = ""
        Stats.useNetworkConnection {
            LastBlueskyRequestDelegate(logger).withProfile("/b/DIDDetails", "DIDDetails") {
                // Unlike the chat repositories, this call goes straight to the PLC directory, with
                // no account client and no retry helper.
                jsonText = PLCDirectoryFactory.instance().DIDDetails(did).json
            }
        }
        return jsonText
    }

    override fun createObject(json: String): DIDDetails {
        return _InternalUtility.fromJson<DIDDetails>(json)
    }
}
