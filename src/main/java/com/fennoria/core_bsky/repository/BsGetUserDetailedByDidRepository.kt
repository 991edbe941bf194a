/*
 * Loads the Bluesky profile for one DID as raw JSON from getProfile and turns it into an
 * ActorDefsProfileViewDetailed through three AbstractCacheFileRepository overrides. store names a
 * per-account cache file for the DID, loadJsonFromAPI supplies the JSON text and createObject
 * parses it.
 */
package com.fennoria.core_bsky.repository

import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.BlueskyObjectFactory
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import work.socialhub.kbsky.api.entity.app.bsky.actor.ActorGetProfileRequest
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewDetailed

class BsGetUserDetailedByDidRepository(
    val accountIdWIN: AccountIdWIN,
    logger: MyLogger,
    private val did: String,
) : AbstractCacheFileRepository<ActorDefsProfileViewDetailed>(logger), KoinComponent {


    /**
     * Each DID gets its own file under the account, e.g. did:plc:abc maps to
     * bsky_user_did:plc:abc.json, so different users' profiles never share a file.
     */
    override val store = AccountCacheFileDataStore(accountIdWIN.accountId, "bsky_user_${did}.json")

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API" }
        // Declared outside the lambdas because the result is assigned from inside
        // Stats.useNetworkConnection and withProfile, whose return values are not used here.
        var jsonText = ""
        Stats.useNetworkConnection {
            val tag = "/b/getProfile"
            val tagForGroup = "getProfile"
            val delegate = LastBlueskyRequestDelegate(logger)
            delegate.withProfile(tag, tagForGroup) {
                // The raw .json string is kept instead of parsed data, matching the String return
                // type of loadJsonFromAPI; parsing is done separately in createObject.
                jsonText = Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                    val service = client.bluesky
                    service.actor().getProfile(ActorGetProfileRequest(client.authProvider).apply {
                        actor = did
                    }).json
                }
            }
        }
        return jsonText
    }

    override fun createObject(jsonText: String): ActorDefsProfileViewDetailed {
        return BlueskyObjectFactory(logger).createUserDetailed(jsonText)
    }
}
