/*
 * Adds one user, given by DID, to one list, given by URI, for the tab's account and returns the
 * created record response. The call runs inside Stats.useNetworkConnection on Dispatchers.IO. It
 * is wrapped by LastBlueskyRequestDelegate, with a profile label, and by
 * Bsky4JUtil.executeWithAutoRetry, which supplies the client.
 */
package com.fennoria.core_bsky.usecase

import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import work.socialhub.kbsky.api.entity.app.bsky.graph.GraphAddUserToListRequest
import work.socialhub.kbsky.api.entity.com.atproto.repo.RepoCreateRecordResponse

class BsAddListMemberUseCase(
    val tabAccountIdWIN: AccountIdWIN,
    val logger: MyLogger,
    val mTargetListUri: String,
    val mTargetUserDid: String,
) {
    suspend fun startAsync(): RepoCreateRecordResponse {
        logger.dd { "start" }

        return Stats.useNetworkConnection {
            withContext(Dispatchers.IO) {
                logger.dd { "start[$mTargetUserDid -> $mTargetListUri]" }

                LastBlueskyRequestDelegate(logger).withProfile("/b/addUserToList", "addUserToList") {
                    Bsky4JUtil.executeWithAutoRetry(tabAccountIdWIN, logger) { client ->
                        val resource = client.bluesky.graph()

                        // The request carries the client's authProvider, and response.data becomes
                        // the value returned through every wrapper.
                        val request = GraphAddUserToListRequest(client.authProvider)
                        request.listUri = mTargetListUri
                        request.userDid = mTargetUserDid
                        val response = resource.addUserToList(request)
                        response.data
                    }
                }
            }
        }
    }
}
