/*
 * Supplies the hashtags a Mastodon account follows through the same three overrides of
 * AbstractCacheFileRepository. store names a per-account file tagged with the instance name,
 * loadJsonFromAPI fetches the followed-tags JSON array, and createObject parses it into a list of
 * tags.
 */
package com.fennoria.core_fediverse.repository

import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.MastodonObjectFactory
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.MyLogger
import jp.quasatro.util.getToCommaSeparatedString
import mastodon4j.api.entity.Tag

class MstFollowingHashtagsRepository(private val accountIdWIN: AccountIdWIN, logger: MyLogger) :
    AbstractCacheFileRepository<List<Tag>>(logger) {
    /**
     * No expireSec is passed here, so the store's default expiry applies.
     */
    override val store: AccountCacheFileDataStore = AccountCacheFileDataStore(
            accountId = accountIdWIN.accountId,
            cacheFilename = "following_hashtags_${accountIdWIN.instanceName}.json"
        )

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API" }

        // This is set only inside the doOnJsonArray callback and stays empty if no array arrives.
        var jsonText = ""
        Stats.useNetworkConnection {
            val req = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)
                .followedTags
                .getFollowedTags()
                .doOnJsonArray { jsonArray ->
                    logger.dd { "jsonArray: $jsonArray" }
                    jsonText = jsonArray
                }
            // Running the request triggers the callback above. The parsed value it returns is not
            // used.
            req.executeAndGetValue()
        }
        logger.dd { "loaded from API[${jsonText.length.getToCommaSeparatedString()}]" }
        return jsonText
    }

    override fun createObject(jsonText: String): List<Tag> {
        // Falls back to an empty list when the factory returns null.
        return MastodonObjectFactory(logger).createTags(jsonText) ?: listOf()
    }
}
