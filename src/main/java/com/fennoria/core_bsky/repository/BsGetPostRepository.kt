package com.fennoria.core_bsky.repository

import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.domain_bsky.BlueskyDBCache
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetPostsRequest
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetPostsResponse
import work.socialhub.kbsky.api.entity.share.Response
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView

/**
 * One post by its at-URI, from the memory cache (BlueskyDBCache.sBsUriToPostCache) or the API.
 */
class BsGetPostRepository(
    private val accountIdWIN: AccountIdWIN,
    private val logger: MyLogger,
) {

    /**
     * The cached post, else the post from the API. Null when the API has no such post.
     */
    suspend fun loadFromCacheOrAPI(postUri: String): FeedDefsPostView? {
        BlueskyDBCache.sBsUriToPostCache.get(postUri)?.let {
            logger.dd { "cache hit[$postUri]" }
            return it
        }
        return loadAsync(postUri)
    }

    /**
     * The post from the API (the cache is updated with it). Null when the API has no such post.
     */
    suspend fun loadAsync(postUri: String): FeedDefsPostView? {
        val post = getPosts(postUri).data.posts.firstOrNull()
        if (post != null) {
            BlueskyDBCache.sBsUriToPostCache.put(postUri, post)
        }
        return post
    }

    /**
     * The API's JSON for the post, or null when it has no such post.
     */
    suspend fun loadAsyncJson(postUri: String): String? {
        val response = getPosts(postUri)
        return if (response.data.posts.isEmpty()) null else response.json
    }

    private suspend fun getPosts(postUri: String): Response<FeedGetPostsResponse> {
        logger.dd { "load from API[$postUri]" }
        return withContext(Dispatchers.IO) {
            Stats.useNetworkConnection {
                LastBlueskyRequestDelegate(logger).withProfile("/b/getPosts", "getPosts") {
                    Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                        client.bluesky.feed().getPosts(FeedGetPostsRequest(client.authProvider).apply {
                            uris = listOf(postUri)
                        })
                    }
                }
            }
        }
    }
}
