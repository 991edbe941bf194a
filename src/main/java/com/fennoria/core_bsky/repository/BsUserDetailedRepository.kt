/*
 * Fetches a user's detailed profile by DID or handle and parses the returned JSON into the
 * library's profile view type for the cache base class. The given string is sent as the actor. The
 * call runs through network accounting, profiling and the auto-retrying client.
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
import work.socialhub.kbsky.api.entity.app.bsky.actor.ActorGetProfileRequest
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewDetailed

/**
 * The profile of a user given by DID or handle, cached per account and user.
 */
class BsUserDetailedRepository(
    private val accountIdWIN: AccountIdWIN,
    logger: MyLogger,
    private val atpDidOrHandle: String,
) : AbstractCacheFileRepository<ActorDefsProfileViewDetailed>(logger) {

    /**
     * The string is used as given, so looking up one user once by DID and once by handle yields
     * two separate cache files.
     */
    override val store = AccountCacheFileDataStore(accountIdWIN.accountId, "bs_user_detailed_${atpDidOrHandle}.json")

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API" }
        // The innermost block assigns the fetched JSON here for the return below.
        var jsonText = ""
        Stats.useNetworkConnection {
            LastBlueskyRequestDelegate(logger).withProfile("/b/getProfile", "getProfile") {
                jsonText = Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                    client.bluesky.actor().getProfile(ActorGetProfileRequest(client.authProvider).apply {
                        actor = atpDidOrHandle
                    }).json
                }
            }
        }
        return jsonText
    }

    override fun createObject(json: String): ActorDefsProfileViewDetailed {
        return _InternalUtility.fromJson<ActorDefsProfileViewDetailed>(json)
    }
}
