/*
 * Removes one list membership record from Bluesky using the record key taken from the list item's
 * AT URI. The request runs on the IO dispatcher inside Stats.useNetworkConnection, is wrapped by
 * LastBlueskyRequestDelegate.withProfile, and goes through Bsky4JUtil.executeWithAutoRetry to get
 * a client.
 */
package com.fennoria.core_bsky.usecase

import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import work.socialhub.kbsky.api.entity.app.bsky.graph.GraphRemoveUserFromListRequest
import work.socialhub.kbsky.util.ATUriParser

class BsDeleteListMemberUseCase(
    private val tabAccountIdWIN: AccountIdWIN,
    private val logger: MyLogger,
    private val listItemUri: String,
) {
    suspend fun startAsync() {
        logger.dd { "start" }
        Stats.useNetworkConnection {
            withContext(Dispatchers.IO) {
                logger.dd { "start[$listItemUri]" }

                // API 調用
                val lastBlueskyRequest = LastBlueskyRequestDelegate(logger)
                lastBlueskyRequest.withProfile("/b/removeUserFromList", "removeUserFromList") {
                    Bsky4JUtil.executeWithAutoRetry(tabAccountIdWIN, logger) { client ->
                        val request = GraphRemoveUserFromListRequest(client.authProvider)
                            .also {
                                // Only the rkey part of listItemUri is put on the request; its
                                // other URI parts are not set here.
                                it.rkey = ATUriParser.getRKey(listItemUri)
                                    .also { logger.dd { "rKey: $it" } }
                            }
                        // The response data ends the lambda, but startAsync returns Unit, so
                        // callers never receive it.
                        client.bluesky.graph().removeUserFromList(request).data
                    }
                }
            }
        }
    }
}
