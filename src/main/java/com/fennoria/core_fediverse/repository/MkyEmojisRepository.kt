/*
 * Loads a Misskey instance's custom emoji list through a file cache, fetching it from the
 * server-info JSON or from the /emojis endpoint when the cache is expired or a reload is forced.
 * On each such refresh, the previously saved list is read with an effectively unlimited expiry and
 * compared by name with the fresh list. Names not seen before are appended to a new-emoji history
 * for the instance. Callers get the result as the raw response, as a TPEmoji list, or as a
 * name-keyed map.
 */
package com.fennoria.core_fediverse.repository

import com.fennoria.core_fediverse.MisskeyObjectFactory
import com.fennoria.core_fediverse.getToTPEmoji
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.Stats
import com.fennoria.domain.TPEmoji
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.MyLogger
import misskey4j.MisskeyException
import misskey4j.api.request.meta.EmojisRequest
import misskey4j.api.response.meta.EmojisResponse
import misskey4j.entity.Emoji
import misskey4j.entity.Meta

class MkyEmojisRepository(
    logger: MyLogger,
    private val instanceName: InstanceName,
) : AbstractCacheFileRepository<EmojisResponse>(logger) {

    /**
     * The fixed account id "0" makes the cache file depend only on the instance name.
     */
    override val store: AccountCacheFileDataStore = AccountCacheFileDataStore(
        AccountId("0"),
        "emojis_${instanceName}.json"
    )

    override suspend fun loadAsync(forceReload: Boolean): EmojisResponse {
        // The fast path returns cached data without running the new-emoji check.
        if (!forceReload && !store.isExpired) {
            return super.loadAsync(false)
        }

        // 現在の絵文字リストを取得
        //
        // store.isExpired() == true の場合はネットワークからのロード(非常に遅い)なので使えない
        // - 有効期限を 100 年にして有効期限切れをチェックせずにローカル保存ファイルを返す
        val currentEmojiResponse: EmojisResponse? =
            AccountCacheFileDataStore(store.accountId, store.cacheFilename, 100L * 365 * 24 * 60 * 60).loadAsString()
                ?.let { createObject(it) }
        // The expiry above is built as a Long because 100*365*24*60*60 = 3,153,600,000, which is
        // beyond Int's maximum of 2,147,483,647.
        logger.dd { "現在の絵文字数[${currentEmojiResponse?.emojis?.size}]" }

        // 最新の絵文字リストを取得
        val latestEmojiResponse = super.loadAsync(forceReload)

        // 新着絵文字があれば新着履歴に保存する
        if (currentEmojiResponse != null) {
            // 現在の絵文字リストがある場合のみ新着絵文字をチェックする
            val currentEmojiNameSet = currentEmojiResponse.emojis.map { it.name }.toSet()
            val newEmojiNameList = mutableListOf<String>()
            latestEmojiResponse.emojis.forEach {
                if (!currentEmojiNameSet.contains(it.name)) {
                    logger.dd { "新着絵文字検出：${it.name}" }
                    newEmojiNameList.add(it.name)
                }
            }

            // For example, old names {a, b} and latest names {a, b, c} give [c], which is then
            // saved.
            if (newEmojiNameList.isNotEmpty()) {
                // 新着絵文字を保存する
                logger.dd { "新着絵文字があるので保存する: new[${newEmojiNameList.size}], old[${currentEmojiNameSet.size}]" }
                val newEmojiHistoryDataStore = NewEmojiHistoryDataStore(
                    logger,
                    instanceName
                )
                newEmojiHistoryDataStore.addAndSave(newEmojiNameList)
            } else {
                logger.dd { "新着絵文字なし: old[${currentEmojiNameSet.size}]" }
            }
        } else {
            logger.dd { "現在の絵文字がないので新着絵文字チェックをしない" }
        }

        // The latest list is returned whether or not history was written. On a first load with no
        // saved file, no history is written, so the whole list is not marked as new.
        return latestEmojiResponse
    }

    // misskey4j の EmojisResponse から TPEmoji リストを生成する
    suspend fun loadAsyncAsTPEmoji(forceReload: Boolean): List<TPEmoji> {
        // This goes through loadAsync, so a forced reload here also runs the new-emoji check.
        val emojisResponse = loadAsync(forceReload)
        logger.dd { "絵文字ロード完了 emojis[${emojisResponse.emojis.size}]" }

        return emojisResponse.emojis.map { it.getToTPEmoji() }
    }

    // 絵文字リストを取得し Name -> Emoji のマップにする
    //
    // ネットワークエラーなどの場合は null を返す
    suspend fun loadEmojisAsMap(): Map<String, Emoji>? {
        try {
            val emojisResponse = loadAsync(false)
            logger.dd { "絵文字ロード完了 emojis[${emojisResponse.emojis.size}]" }

            val emojis = HashMap<String, Emoji>()
            emojisResponse.emojis.forEach {
                // If two emojis share a name, the later one overwrites the earlier one.
                emojis[it.name] = it
            }
            return emojis
        } catch (e: MisskeyException) {
            logger.ee(e)
        }
        return null
    }

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "start" }

        // まずサーバー情報に絵文字リストがあるかを見る
        val repositoryMkyServerInfo = MkyServerInfoRepository(logger, instanceName)
        // Server info is requested without forcing a reload, so it may be served from its own
        // cache.
        val serverInfo: Meta? = repositoryMkyServerInfo.loadAsyncOrNull(false)
        val serverEmojis = serverInfo?.emojis
        logger.dd { "emojis on server info: ${serverEmojis?.size}" }
        if (!serverEmojis.isNullOrEmpty()) {
            // The whole server-info JSON text is returned, and createObject later parses it into
            // an EmojisResponse.
            val jsonText = repositoryMkyServerInfo.loadJsonFromFile()
            if (jsonText != null) {
                return jsonText
            }
        }

        // /meta に絵文字情報がない、もしくはエラーの場合は /emojis から取得する
        logger.dd { "/meta に絵文字情報がないので /emojis から取得する" }
        var jsonText = ""

        Stats.useNetworkConnection {
            val misskey = Misskey4jUtil.getMisskeyPublicInstance(instanceName.rawValue)
            val emojiResponse = misskey.meta().emojis(EmojisRequest.builder().build())
            // A null response yields an empty string, which is what this method then returns.
            jsonText = emojiResponse?.json ?: ""
        }

        return jsonText
    }

    override fun createObject(jsonText: String): EmojisResponse {
        return MisskeyObjectFactory(logger).createEmojis(jsonText)
    }


}
