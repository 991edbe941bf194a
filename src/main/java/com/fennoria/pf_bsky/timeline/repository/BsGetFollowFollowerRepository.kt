/*
 * Fetches one page of either the followers or the follows of a Bluesky account and returns the
 * users with the cursor for the next page. fetchUsers stores the target account's DID, then calls
 * the matching private loader. Each loader runs on Dispatchers.IO and nests the request inside
 * Stats.useNetworkConnection, a LastBlueskyRequestDelegate profile and
 * Bsky4JUtil.executeWithAutoRetry for the tab's account. The result keeps the raw JSON along with
 * the parsed users.
 */
package com.fennoria.pf_bsky.timeline.repository

import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.domain.Stats
import com.fennoria.pf_api.PagerFragmentViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import work.socialhub.kbsky.api.entity.app.bsky.graph.GraphGetFollowersRequest
import work.socialhub.kbsky.api.entity.app.bsky.graph.GraphGetFollowersResponse
import work.socialhub.kbsky.api.entity.app.bsky.graph.GraphGetFollowsRequest
import work.socialhub.kbsky.api.entity.app.bsky.graph.GraphGetFollowsResponse
import work.socialhub.kbsky.api.entity.share.Response
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileView

class BsGetFollowFollowerRepository(private val pagerFragmentViewModel: PagerFragmentViewModel) {

    private val logger = pagerFragmentViewModel.logger
    /**
     * Set by fetchUsers before either loader runs, so calling a loader any other way would hit an
     * uninitialized lateinit property.
     */
    private lateinit var targetUserDid: String

    /**
     * A null cursor asks the API for the first page of followers.
     */
    private suspend fun loadFollowers(cursor: String?): Response<GraphGetFollowersResponse> {
        return withContext(Dispatchers.IO) {
            Stats.useNetworkConnection {
                LastBlueskyRequestDelegate(logger).withProfile("/b/getFollowers", "getFollowers") {
                    Bsky4JUtil.executeWithAutoRetry(
                        pagerFragmentViewModel.tabAccountIdWIN,
                        logger
                    ) { client ->
                        logger.dd { "load followers: targetUserDid[$targetUserDid], cursor[$cursor]" }
                        val graph = client.bluesky.graph()
                        val req = GraphGetFollowersRequest(client.authProvider).also {
                            it.actor = targetUserDid
                            it.cursor = cursor
                        }
                        graph.getFollowers(req)
                    }
                }
            }
        }
    }

    /**
     * Same wrapping as loadFollowers, but sends a GraphGetFollowsRequest and logs under the
     * getFollows profile.
     */
    private suspend fun loadFollows(cursor: String?): Response<GraphGetFollowsResponse> {
        return withContext(Dispatchers.IO) {
            Stats.useNetworkConnection {
                LastBlueskyRequestDelegate(logger).withProfile("/b/getFollows", "getFollows") {
                    Bsky4JUtil.executeWithAutoRetry(
                        pagerFragmentViewModel.tabAccountIdWIN,
                        logger
                    ) { client ->
                        logger.dd { "load followers: targetUserDid[$targetUserDid], cursor[$cursor]" }
                        val graph = client.bluesky.graph()
                        val req = GraphGetFollowsRequest(client.authProvider).also {
                            it.actor = targetUserDid
                            it.cursor = cursor
                        }
                        graph.getFollows(req)
                    }
                }
            }
        }
    }

    /**
     * isFollows picks the list to load. For example, fetchUsers(null, true, did) loads the first
     * page of accounts that did follows, and false loads its followers instead.
     */
    suspend fun fetchUsers(cursor: String?, isFollows: Boolean, targetUserDid: String): Result {
        this.targetUserDid = targetUserDid
        return if (isFollows.not()) {
            val response = loadFollowers(cursor)
            Result(nextCursor = response.data.cursor, users = response.data.followers, json = response.json)
        } else {
            val response = loadFollows(cursor)
            Result(nextCursor = response.data.cursor, users = response.data.follows, json = response.json)
        }
    }

    /**
     * Feed nextCursor back into fetchUsers to get the following page. A null nextCursor is passed
     * on unchanged.
     */
    data class Result(
        val nextCursor: String?,
        val users: List<ActorDefsProfileView>,
        val json: String,
    )
}
