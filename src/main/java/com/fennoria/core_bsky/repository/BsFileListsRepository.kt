/*
 * Fetches a user's lists from the Bluesky API as raw JSON and parses it into the library's
 * response type for the cache base class. Only the actor is set on the request, so no cursor or
 * limit is sent and the server's defaults apply.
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
import work.socialhub.kbsky.api.entity.app.bsky.graph.GraphGetListsRequest
import work.socialhub.kbsky.api.entity.app.bsky.graph.GraphGetListsResponse

/**
 * A user's lists (first page), cached per account and user.
 */
class BsFileListsRepository(
    private val accountIdWIN: AccountIdWIN,
    private val actorDid: String,
    logger: MyLogger,
) : AbstractCacheFileRepository<GraphGetListsResponse>(logger) {

    /**
     * The actor's DID goes into the file name, giving each user a separate cache file under the
     * account.
     */
    override val store = AccountCacheFileDataStore(accountIdWIN.accountId, "bs_lists_${actorDid}.json")

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API" }
        // The assignment inside the innermost block carries the JSON out to the return.
        var jsonText = ""
        Stats.useNetworkConnection {
            LastBlueskyRequestDelegate(logger).withProfile("/b/getLists", "getLists") {
                jsonText = Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                    client.bluesky.graph().getLists(GraphGetListsRequest(client.authProvider).apply {
                        actor = actorDid
                    }).json
                }
            }
        }
        return jsonText
    }

    override fun createObject(json: String): GraphGetListsResponse {
        return _InternalUtility.fromJson<GraphGetListsResponse>(json)
    }
}
