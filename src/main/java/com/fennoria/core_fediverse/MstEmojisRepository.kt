/*
 * Fetches a Mastodon instance's custom emoji list, keeps its JSON in a cache file and hands it out
 * as TPEmoji. loadAsyncAsTPEmoji calls the base class's loadAsync. For the network it goes through
 * loadJsonFromAPI, which returns the raw JSON text, and createObject turns that text into Emoji
 * objects.
 */
package com.fennoria.core_fediverse

import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.Stats
import com.fennoria.domain.TPEmoji
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import com.fennoria.shared_core.util.Mastodon4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Emoji
import mastodon4j.api.exception.MastodonException
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * A Mastodon instance's custom emojis (/api/v1/custom_emojis), kept in a cache file per instance
 * like MkyEmojisRepository keeps Misskey's.
 */
class MstEmojisRepository(
    logger: MyLogger,
    private val instanceName: InstanceName,
) : AbstractCacheFileRepository<List<Emoji>>(logger), KoinComponent {

    /**
     * The account id is fixed and only the instance name varies, so all accounts on one instance
     * use the same file.
     */
    override val store: AccountCacheFileDataStore =
        AccountCacheFileDataStore(AccountId("0"), "mst_emojis_${instanceName}.json")

    private val accountRepository: AccountRepository by inject()

    /**
     * With useCache false the list is fetched from the instance anew.
     */
    suspend fun loadAsyncAsTPEmoji(useCache: Boolean): List<TPEmoji> {
        // The flag is inverted: useCache true passes false to loadAsync, and false forces a fresh
        // fetch.
        return loadAsync(!useCache).map { it.toTPEmoji }
    }

    override suspend fun loadJsonFromAPI(): String {
        logger.dd("load from API[$instanceName]")
        // Filled by the doOnJsonArray callback while execute runs, so it is read only after the
        // network block returns.
        var jsonText = ""
        Stats.useNetworkConnection {
            withContext(Dispatchers.IO) {
                // An account on this instance signs the request; otherwise it goes without one.
                val account = accountRepository.accounts.firstOrNull { it.instanceName == instanceName }
                val client = if (account != null) {
                    Mastodon4jUtil.getMastodonClient(account, logger)
                } else {
                    Mastodon4jUtil.getMastodonPublicClient(instanceName.rawValue)
                }
                try {
                    // The !! is inside the try, so a missing client ends up wrapped as a
                    // MastodonException below.
                    client!!.getPublic().getCustomEmojis()
                        .doOnJsonArray { json -> jsonText = json }
                        .execute()
                } catch (e: Exception) {
                    logger.ee(e)
                    // Mastodon errors are rethrown as they are, and any other exception is
                    // wrapped, so callers see one exception type.
                    throw if (e is MastodonException) e else MastodonException(e)
                }
            }
        }
        return jsonText
    }

    override fun createObject(jsonText: String): List<Emoji> {
        // A null parse result becomes an empty list, so callers get no emojis instead of a
        // failure.
        return MastodonObjectFactory(logger).createCustomEmojis(jsonText) ?: emptyList()
    }
}
