/*
 * Fetches one Bluesky post thread by URI for a given account and returns its thread union.
 * loadAsync moves the work onto the IO dispatcher. loadAsyncJson makes the API call and keeps only
 * the raw JSON text. createObject then parses that text into a typed response.
 */
package com.fennoria.pf_bsky.timeline.repository

import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.BlueskyObjectFactory
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetPostThreadRequest
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetPostThreadResponse
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsThreadUnion

class BsGetPostThreadRepository(
    private val accountIdWIN: AccountIdWIN,
    private val logger: MyLogger
) {

    private fun createObject(jsonString: String): FeedGetPostThreadResponse {
        return BlueskyObjectFactory(logger).createFeedGetPostThreadResponse(jsonString)
    }

    /**
     * Runs the getPostThread call inside network-usage stats, a request profile labelled with its
     * endpoint, and the account's auto-retry wrapper, and returns the response's JSON string
     * instead of its typed data.
     */
    private suspend fun loadAsyncJson(uri: String): String {
        var responseJSon = ""
        logger.dd { "load from API" }
        Stats.useNetworkConnection {
            LastBlueskyRequestDelegate(logger).withProfile("/b/getPostThread", "getPostThread") {
                Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                    logger.dd { "uri[$uri]" }
                    val request = FeedGetPostThreadRequest(client.authProvider).apply {
                        this.uri = uri
                    }
                    val response = client.bluesky.feed().getPostThread(request)
                    val result = response.data
                    // keep the raw JSON so the caller can parse it itself
                    responseJSon = response.json
                }
            }
        }
        return responseJSon
    }

    suspend fun loadAsync(uri: String): FeedDefsThreadUnion {
        return withContext(Dispatchers.IO) {
            // Both the network call and the JSON parse run on the IO dispatcher, and only the
            // parsed response's thread field is returned.
            createObject(loadAsyncJson(uri)).thread
        }
    }
}
