/*
 * Fetches one page of the blocked users for the account given by accountIdWIN, through the kbsky
 * graph API. The call runs on the IO dispatcher and is nested inside Stats.useNetworkConnection, a
 * LastBlueskyRequestDelegate profile labelled "/b/getBlocks", and Bsky4JUtil.executeWithAutoRetry,
 * which supplies the client.
 */
package com.fennoria.core_bsky.repository

import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import work.socialhub.kbsky.api.entity.app.bsky.graph.GraphGetBlocksRequest
import work.socialhub.kbsky.api.entity.app.bsky.graph.GraphGetBlocksResponse

class BsGetBlockingUsersRepository(
    private val accountIdWIN: AccountIdWIN,
    private val logger: MyLogger,
) {

    // ブロック中ユーザー一覧を取得する
    suspend fun loadAsync(limit: Int? = null, cursor: String? = null): GraphGetBlocksResponse {
        logger.dd { "load from API" }
        // The network call runs on Dispatchers.IO so the calling coroutine's thread is not
        // blocked; the innermost lambda's value becomes gotData.
        val gotData = withContext(Dispatchers.IO) {
            Stats.useNetworkConnection {
                LastBlueskyRequestDelegate(logger).withProfile("/b/getBlocks", "getBlocks") {
                    Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                        logger.dd { "start, limit[$limit], cursor[$cursor]" }
                        val api = client.bluesky.graph()
                        // limit and cursor are copied onto the request unchanged, so null defaults
                        // stay null; a cursor from an earlier response continues paging.
                        val request = GraphGetBlocksRequest(client.authProvider).apply {
                            this.limit = limit
                            this.cursor = cursor
                        }
                        // Only the response's data is returned, not its wrapper.
                        api.getBlocks(request).data
                    }
                }
            }
        }
        return gotData
    }
}
