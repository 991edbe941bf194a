/*
 * Loads a Mastodon instance's custom emoji list and caches it as a JSON file named after that
 * instance. The overrides supply three things to the base class's loadAsync: the cache store, the
 * download of the JSON from the instance API, and the parsing of that text into emoji objects.
 * loadAsyncAsTPEmoji takes the loaded list and converts each emoji to the app's TPEmoji type.
 */
package com.fennoria.core

import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.TPEmoji
import com.fennoria.mst_core.toTPEmoji
import com.fennoria.mst_core.MastodonObjectFactory
import com.fennoria.shared_core.asMainOkHttpClientProvider
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore

import jp.quasatro.util.MyContext
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil

import mastodon4j.api.exception.MastodonException

class MastodonCustomEmojiLoader(
    logger: MyLogger,
    private val instanceName: InstanceName,
) : AbstractCacheFileRepository<List<mastodon4j.api.entity.Emoji>>(logger) {
    // キャッシュファイル
    private val cacheFilename = "custom_emoji_${instanceName.rawValue}.json"
    /**
     * The file name carries the instance, so each instance has its own cache even though all of
     * them share the fixed account id "0".
     */
    override val store = AccountCacheFileDataStore(
        accountId = AccountId("0"), // ex: custom_emoji_mstdn.jp.json
        cacheFilename = cacheFilename
    )

    suspend fun loadAsyncAsTPEmoji(refresh: Boolean): List<TPEmoji> {
        val emojis = loadAsync(refresh)
        logger.dd("絵文字ロード完了 emojis[${emojis.size}]")
        return emojis.map { it.toTPEmoji }
    }

    override suspend fun loadJsonFromAPI(): String {
        logger.dd("load from API: $instanceName")
        // Custom emoji endpoint of the instance, fetched over HTTPS by a helper that follows
        // redirects.
        val emojiUrl = "https://${instanceName.rawValue}/api/v1/custom_emojis"
        val executorProvider = MyContext.getContext().asMainOkHttpClientProvider()
        val (rsp, body) = TkUtil.downloadStringWithRedirectAsResponsePair(
            executorProvider.provideOkHttpClient,
            emojiUrl
        )
        // A missing response, a missing body or any status other than 200 throws MastodonException
        // instead of returning partial text.
        if (rsp == null || rsp.code != 200 || body == null) {
            val msg = "Cannot get emojis: code=${rsp?.code}, message=${rsp?.message}"
            logger.ee(msg)
            throw MastodonException(msg)
        }
        return body
    }

    override fun createObject(jsonText: String): List<mastodon4j.api.entity.Emoji> {
        val factory = MastodonObjectFactory(logger)
        // A null parse result becomes an empty list, and sorting by category keeps emojis of the
        // same category next to each other.
        return factory.createCustomEmojis(jsonText).orEmpty()
            .sortedBy { it.category }
    }
}
