/*
 * Fetches the account's Misskey channels from three endpoints (owned, followed and favorites),
 * merges them and keeps the first entry for each channel id. The merged list is serialized to JSON
 * for the cache-file base class, and createObject parses that JSON back into a list. The network
 * work runs on the IO dispatcher inside Stats.useNetworkConnection. A Misskey permission-denied
 * error is turned into NeedReauthException.
 */
package com.fennoria.shared_core.repository

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.mst_core.MisskeyObjectFactory
import com.fennoria.shared_core.NeedReauthException
import com.fennoria.shared_core.util.Misskey4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import misskey4j.MisskeyException
import misskey4j.api.request.ChannelsFollowedRequest
import misskey4j.api.request.ChannelsMyFavoritesRequest
import misskey4j.api.request.ChannelsOwnedRequest
import misskey4j.entity.Channel
import misskey4j.internal.api.AbstractResourceImpl

/**
 * Misskeyチャンネル一覧のリポジトリ
 */
class MkyChannelsRepository(
    private val accountIdWIN: AccountIdWIN,
    logger: MyLogger,
) : AbstractCacheFileRepository<List<Channel>>(logger) {
    /**
     * The cache file is keyed by the account id, so each account keeps its own channel list.
     */
    override val store = AccountCacheFileDataStore(accountIdWIN.accountId, "mky_channels.json")

    override suspend fun loadJsonFromAPI(): String {
        logger.dd("load from API")

        // Assigned inside the nested lambdas and returned only after both blocks finish; any error
        // is rethrown, so this path never returns the empty initial value after a failure.
        var jsonText = ""
        Stats.useNetworkConnection {
            withContext(Dispatchers.IO) {
                try {
                    val misskey = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)

                    // 自分が作成したチャンネル
                    val channelsOwned = misskey.channels().owned(ChannelsOwnedRequest.builder().limit(30).build())
                        .get()
                    // Short pause between the consecutive API calls; the same pause follows the
                    // followed request.
                    delay(100)

                    // フォローしているチャンネル
                    val channelsFollowed =
                        misskey.channels().followed(ChannelsFollowedRequest.builder().limit(30).build())
                            .get()
                    delay(100)

                    // お気に入りのチャンネル
                    val channelsFavorite =
                        misskey.channels().myFavorites(ChannelsMyFavoritesRequest.builder().build())
                            .get()

                    // Owned and followed channels are capped at 30 each, while the favorites
                    // request sets no limit. The order owned, followed, favorites decides which
                    // copy survives deduplication.
                    val channels = mutableListOf<Channel>()
                    channels.addAll(channelsOwned)
                    channels.addAll(channelsFollowed)
                    channels.addAll(channelsFavorite)
                    logger.dd("channels: ${channels.joinToString { "${it.id} : ${it.name}" }}")

                    // 重複排除 (channel.idで重複判定)
                    val distinctChannels = mutableListOf<Channel>()
                    val idSet = mutableSetOf<String>()
                    channels.forEach {
                        // Set.add returns false for an id already seen, so a channel that is both
                        // owned and favorited is kept once, in its owned position.
                        if (idSet.add(it.id)) {
                            distinctChannels.add(it)
                        }
                    }

                    // JSONに変換する
                    val gson = AbstractResourceImpl.getGsonInstance()
                    // Serializes with the Gson instance from misskey4j's resource implementation
                    // rather than a new Gson.
                    jsonText = gson.toJson(distinctChannels)
                } catch (e: Throwable) {
                    if (e is MisskeyException) {
                        // Only a MisskeyException whose message contains PERMISSION_DENIED is
                        // converted; every other error, including other Misskey errors, is
                        // rethrown unchanged.
                        if (e.message?.contains("PERMISSION_DENIED") == true) {
                            throw NeedReauthException(accountIdWIN, e)
                        }
                    }
                    throw e
                }
            }
        }
        return jsonText
    }

    override fun createObject(jsonText: String): List<Channel> {
        return MisskeyObjectFactory(logger).createMkyChannels(jsonText)
    }
}
