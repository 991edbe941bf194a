/*
 * Fetches one page of a Bluesky actor's known followers for a pager tab and returns its users, the
 * next cursor and the raw JSON. fetchUsers stores the target DID in a field, and
 * loadKnownFollowers reads that field inside the request lambda, so the assignment must come
 * first. The call runs on the IO dispatcher, wrapped in Stats.useNetworkConnection and a
 * LastBlueskyRequestDelegate profile, and goes through Bsky4JUtil.executeWithAutoRetry with the
 * tab's account.
 */
package com.fennoria.pf_bsky.timeline.repository

import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.domain.Stats
import com.fennoria.pf_api.PagerFragmentViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import work.socialhub.kbsky.api.entity.app.bsky.graph.GraphGetKnownFollowersRequest
import work.socialhub.kbsky.api.entity.app.bsky.graph.GraphGetKnownFollowersResponse
import work.socialhub.kbsky.api.entity.share.Response
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileView

class BsGetKnownFollowerRepository(private val pagerFragmentViewModel: PagerFragmentViewModel) {
    private val logger = pagerFragmentViewModel.logger
    /**
     * Reading this before the first fetchUsers call throws UninitializedPropertyAccessException,
     * because it is lateinit.
     */
    private lateinit var targetUserDid : String

    /**
     * Pass a null cursor for the first page, then pass the returned nextCursor to get the
     * following page.
     */
    suspend fun fetchUsers(cursor: String?, targetUserDid: String): Result {
        this.targetUserDid = targetUserDid
        val response = loadKnownFollowers(cursor)

        return Result(
            nextCursor = response.data.cursor,
            users = response.data.followers,
            json = response.json,
        )
    }

    // GetKnownFollowers
    private suspend fun loadKnownFollowers(cursor: String?): Response<GraphGetKnownFollowersResponse> {
        return withContext(Dispatchers.IO) {
            Stats.useNetworkConnection {
                val delegate = LastBlueskyRequestDelegate(logger)
                delegate.withProfile("/b/getKnownFollowers", "getKnownFollows") {
                    // The account is read once per load, before any retries start.
                    val accountId = pagerFragmentViewModel.tabAccountIdWIN
                    Bsky4JUtil.executeWithAutoRetry(
                        accountId,
                        logger,
                    ) { client ->
                        logger.dd { "load known followers: targetUserDid[$targetUserDid], cursor[$cursor]" }
                        val connection = client.bluesky.graph()
                        val request = GraphGetKnownFollowersRequest(client.authProvider).also {
                            it.actor = targetUserDid
                            it.cursor = cursor
                        }
                        val response = connection.getKnownFollowers(request)
                        response
                    }
                }
            }
        }
    }

    data class Result(
        val nextCursor: String?,
        val users: List<ActorDefsProfileView>,
        val json: String,
    )
}
