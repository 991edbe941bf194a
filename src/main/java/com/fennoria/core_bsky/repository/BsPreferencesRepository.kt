/*
 * Fetches the account's own Bluesky preferences as raw JSON and parses it into the library's
 * response type for the cache base class. The request carries only the client's auth provider,
 * with no actor, so it always asks about the signed-in account. Like the other repositories here,
 * it runs inside network accounting and a profiling wrapper.
 */
package com.fennoria.core_bsky.repository

import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.MyLogger
import work.socialhub.kbsky.api.entity.app.bsky.actor.ActorGetPreferencesRequest
import work.socialhub.kbsky.api.entity.app.bsky.actor.ActorGetPreferencesResponse
import work.socialhub.kbsky.internal.share._InternalUtility

/**
 * The account's Bluesky preferences (saved/pinned feeds, labelers...), cached per account.
 */
class BsPreferencesRepository(
    private val accountIdWIN: AccountIdWIN,
    logger: MyLogger,
) : AbstractCacheFileRepository<ActorGetPreferencesResponse>(logger) {

    /**
     * A fixed name with no user part, so there is one preferences file per account id.
     */
    override val store = AccountCacheFileDataStore(accountIdWIN.accountId, "bs_preferences.json")

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API" }
        // Filled in by the innermost block; that assignment is the only way the JSON reaches the
        // return.
        var jsonText = ""
        Stats.useNetworkConnection {
            LastBlueskyRequestDelegate(logger).withProfile("/b/getPreferences", "getPreferences") {
                // The labelers come from these preferences, so they are not gathered for this call.
                jsonText = Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger, getLabels = false) { client ->
                    client.bluesky.actor().getPreferences(ActorGetPreferencesRequest(client.authProvider)).json
                }
            }
        }
        return jsonText
    }

    override fun createObject(json: String): ActorGetPreferencesResponse {
        return _InternalUtility.fromJson<ActorGetPreferencesResponse>(json)
    }
}
