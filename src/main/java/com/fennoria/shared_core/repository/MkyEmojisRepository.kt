/*
 * Loads a server's custom emojis through the cache-file base class, parsing JSON into an
 * EmojisResponse. Fresh JSON comes from the server info repository's cached file when its meta
 * lists emojis, or else from the public emojis endpoint. Callers read the result as a name-keyed
 * map or as a TPEmoji list.
 */
package com.fennoria.shared_core.repository

import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.Stats
import com.fennoria.domain.TPEmoji
import com.fennoria.mst_core.MisskeyObjectFactory
import com.fennoria.mst_core.toTPEmoji
import com.fennoria.shared_core.util.Misskey4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import misskey4j.MisskeyException
import misskey4j.api.request.meta.EmojisRequest
import misskey4j.api.response.meta.EmojisResponse
import misskey4j.entity.Emoji

class MkyEmojisRepository(logger: MyLogger, private val instanceName: InstanceName) : AbstractCacheFileRepository<EmojisResponse>(logger) {
    /**
     * With the fixed account id 0 there is one cache file per instance name, not one per account.
     */
    override val store = AccountCacheFileDataStore(AccountId("0"), "emojis_$instanceName.json")

    override fun createObject(jsonText: String): EmojisResponse {
        return MisskeyObjectFactory(logger).createEmojis(jsonText)
    }

    override suspend fun loadJsonFromAPI(): String {
        logger.dd("start")

        // サーバー情報のキャッシュから取得を優先
        var jsonText = ""
        val serverMetaRepository = MkyServerInfoRepository(logger, instanceName)
        val serverMeta = serverMetaRepository.loadAsyncOrNull(false)
        val emojis = serverMeta?.emojis
        logger.dd("emojis on server info: ${emojis?.size}")
        // A null server info or an empty emoji list skips the reuse and goes on to the network
        // fetch.
        if (emojis != null && emojis.isNotEmpty()) {
            val cachedJson = serverMetaRepository.loadJsonFromFile()
            // This returns the server info cache file itself, not an emojis response; a null read
            // still falls through to the network fetch.
            if (cachedJson != null) {
                return cachedJson
            }
        }

        logger.dd("/meta に絵文字情報がないので /emojis から取得する")
        Stats.useNetworkConnection {
            withContext(Dispatchers.IO) {
                val misskey = Misskey4jUtil.getMisskeyPublicInstance(instanceName.rawValue)
                val response = misskey.meta().emojis(EmojisRequest.builder().build())
                jsonText = response?.json ?: ""
            }
        }
        return jsonText
    }

    /**
     * Keys emojis by name, so the later entry wins on duplicate names; a MisskeyException is
     * logged and yields null, while other exceptions propagate.
     */
    suspend fun loadEmojisAsMap(): Map<String, Emoji>? {
        try {
            val response = loadAsync(false)
            logger.dd("絵文字ロード完了 emojis[${response.emojis.size}]")

            val map = hashMapOf<String, Emoji>()
            response.emojis.forEach {
                map[it.name] = it
            }
            return map
        } catch (e: MisskeyException) {
            logger.ee(e)
            return null
        }
    }

    /**
     * Unlike loadEmojisAsMap, a MisskeyException here reaches the caller.
     */
    suspend fun loadAsyncAsTPEmoji(forceReload: Boolean): List<TPEmoji> {
        val response = loadAsync(forceReload)
        logger.dd("絵文字ロード完了 emojis[${response.emojis.size}]")

        return response.emojis.map { it.toTPEmoji }
    }
}
