/*
 * Fetches one page of a Bluesky list's details through the kbsky graph API. The call runs on the
 * IO dispatcher and is wrapped, from outside in, by Stats.useNetworkConnection, profiling under
 * the "getList" label, and Bsky4JUtil.executeWithAutoRetry for this account.
 */
package com.fennoria.core_bsky.repository

import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import work.socialhub.kbsky.api.entity.app.bsky.graph.GraphGetListRequest
import work.socialhub.kbsky.api.entity.app.bsky.graph.GraphGetListResponse

class BsGetListRepository(
    private val accountIdWIN: AccountIdWIN,
    private val logger: MyLogger,
) {
    /**
     * listUri, limit and cursor are copied unchanged into the request, so a null value is set as
     * null on it.
     */
    suspend fun loadAsync(
        listUri: String?,
        limit: Int? = null,
        cursor: String? = null
    ): GraphGetListResponse {
        logger.dd { "load from API" }
        return withContext(Dispatchers.IO) {
            Stats.useNetworkConnection {
                LastBlueskyRequestDelegate(logger).withProfile("/b/getList", "getList") {
                    // Each run of this block builds a fresh request from the client it is handed.
                    Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                        logger.dd { "uri[$listUri]" }
                        val resource = client.bluesky.graph()
                        val request = GraphGetListRequest(client.authProvider)
                        request.list = listUri
                        request.limit = limit
                        request.cursor = cursor
                        // Only the response's data is returned, and it passes unchanged through
                        // every wrapper to the caller.
                        resource.getList(request).data
                    }
                }
            }
        }
    }

}
