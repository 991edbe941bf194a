/*
 * Fetches feed generator details for the feeds an account has pinned or saved, and keeps the raw
 * JSON in a per-account cache file that the base repository turns back into objects through
 * createObject. On a fresh load, loadJsonFromAPI first reloads preferences through
 * loadPreferences, which fills both name lists, then requests the union of those URIs. The lists
 * stay null until loadPreferences runs.
 */
package com.fennoria.core_bsky.repository

import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.BlueskyObjectFactory
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.MyLogger
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetFeedGeneratorsRequest
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetFeedGeneratorsResponse
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsSavedFeedsPref
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsSavedFeedsPrefV2

class BsFileFeedGeneratorsRepository(
    private val accountIdWIN: AccountIdWIN,
    logger: MyLogger
) : AbstractCacheFileRepository<FeedGetFeedGeneratorsResponse>(logger) {

    /**
     * Only loadPreferences assigns this list or savedFeedNames, and it replaces both on every
     * call.
     */
    var pinnedFeedNames: List<String>? = null
        private set
    var savedFeedNames: List<String>? = null
        private set
    override val store = AccountCacheFileDataStore(accountIdWIN.accountId, "bs_feeds.json", 3 * 24 * 3600)

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API" }

        var resultJsonText = ""
        Stats.useNetworkConnection {
            LastBlueskyRequestDelegate(logger).withProfile("/b/getFeedGenerators", "getFeedGenerators") {
                Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                    loadPreferences(true)
                    // The set drops URIs found in both lists and keeps pinned ones first, so
                    // pinned [A] and saved [A, B] give [A, B].
                    val uris = buildSet {
                        addAll(pinnedFeedNames.orEmpty())
                        addAll(savedFeedNames.orEmpty())
                    }
                    logger.dd { "uris[${uris.joinToString { it }} }}]" }
                    val params = FeedGetFeedGeneratorsRequest(client.authProvider).apply {
                        feeds = uris.toList()
                    }
                    val feedGenerators = client.bluesky.feed().getFeedGenerators(params)
                    val data = feedGenerators.data
                    resultJsonText = feedGenerators.json
                }
            }
        }

        return resultJsonText
    }

    suspend fun loadPreferences(forceReload: Boolean) {
        val prefs = BsPreferencesRepository(accountIdWIN, logger).loadAsync(forceReload)
        val prefV2 = prefs.preferences.filterIsInstance<ActorDefsSavedFeedsPrefV2>().firstOrNull()
        if (prefV2 == null) {
            // Fall back to the older saved-feeds preference
            logger.dd { "no ActorDefsSavedFeedsPrefV2" }
            // If the older preference is also absent, both lists become null.
            prefs.preferences.filterIsInstance<ActorDefsSavedFeedsPref>().firstOrNull().let {
                savedFeedNames = it?.saved
                pinnedFeedNames = it?.pinned
            }
        } else {
            logger.dd { "use ActorDefsSavedFeedsPrefV2" }
            for(item in prefV2.items) {
                logger.dd { " item: ${item.type} ${item.value} pinned[${item.pinned}]" }
            }
            // Only items of type feed count: pinned feed A, pinned list L and unpinned feed B give
            // pinned [A] and saved [B], and L is dropped.
            savedFeedNames = prefV2.items.filter { it.type == "feed" && !it.pinned }.map {
                it.value
            }
            pinnedFeedNames = prefV2.items.filter { it.type == "feed" && it.pinned }.map {
                it.value
            }
        }
    }

    /**
     * Parses JSON text, fetched or read from the cache file, into the response object.
     */
    override fun createObject(jsonText: String): FeedGetFeedGeneratorsResponse {
        return BlueskyObjectFactory(logger).createFeedGetFeedGeneratorsResponse(jsonText)
    }
}
