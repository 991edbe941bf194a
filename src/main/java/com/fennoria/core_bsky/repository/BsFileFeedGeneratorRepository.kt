/*
 * Fetches one feed generator's view from the Bluesky API as raw JSON and parses it into the
 * library's response type for the cache base class. The request carries the client's auth provider
 * and the feed URI. It runs through network accounting, profiling and the auto-retrying client
 * call.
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
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetFeedGeneratorRequest
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetFeedGeneratorResponse

/**
 * One feed generator by its at-URI, cached per account and feed (the URI made file-name safe).
 */
class BsFileFeedGeneratorRepository(
    private val accountIdWIN: AccountIdWIN,
    logger: MyLogger,
    private val feedUri: String,
) : AbstractCacheFileRepository<FeedGetFeedGeneratorResponse>(logger) {

    override val store = AccountCacheFileDataStore(accountIdWIN.accountId, "bs_feed_generator_${feedUri.replace(Regex("[^A-Za-z0-9._-]"), "_")}.json")

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API" }
        // Set inside the innermost block; that assignment is how the JSON reaches the return.
        var jsonText = ""
        Stats.useNetworkConnection {
            LastBlueskyRequestDelegate(logger).withProfile("/b/getFeedGenerator", "getFeedGenerator") {
                jsonText = Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                    client.bluesky.feed().getFeedGenerator(FeedGetFeedGeneratorRequest(client.authProvider).apply {
                        feed = feedUri
                    }).json
                }
            }
        }
        return jsonText
    }

    override fun createObject(json: String): FeedGetFeedGeneratorResponse {
        return _InternalUtility.fromJson<FeedGetFeedGeneratorResponse>(json)
    }
}
