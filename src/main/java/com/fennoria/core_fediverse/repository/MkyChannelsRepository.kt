/*
 * Builds the account's channel list from three Misskey requests (owned, followed and favorites),
 * merges them without duplicates and keeps the merged list as JSON. The three calls run in order
 * inside one network block, 100 ms apart. A permission error becomes a re-authentication request.
 * createObject parses the stored JSON back into Channel objects.
 */
package com.fennoria.core_fediverse.repository

import com.fennoria.core_fediverse.MisskeyObjectFactory
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.shared_core.NeedReauthException
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import misskey4j.api.request.ChannelsFollowedRequest
import misskey4j.api.request.ChannelsMyFavoritesRequest
import misskey4j.api.request.ChannelsOwnedRequest
import misskey4j.MisskeyException
import misskey4j.entity.Channel
import misskey4j.internal.api.AbstractResourceImpl

class MkyChannelsRepository(
    private val accountIdWIN: AccountIdWIN,
    logger: MyLogger
) : AbstractCacheFileRepository<List<Channel>>(logger) {

    override val store = AccountCacheFileDataStore(accountIdWIN.accountId, "mky_channels.json")

    override suspend fun loadJsonFromAPI(): String {

        logger.dd { "load from API" }
        var jsonText = ""
        Stats.useNetworkConnection {
            try {
                val mky = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)

                // The owned and followed requests ask for at most 30 each; the favorites request
                // sets no limit.
                val channelsOwned = mky.channels().owned(
                    ChannelsOwnedRequest.builder()
                        .limit(30)
                        .build()
                ).get()
                // kotlinx delay suspends for 100 ms before the next request, so the calls are not
                // sent back to back.
                delay(100)

                val channelsFollowed = mky.channels().followed(
                    ChannelsFollowedRequest.builder()
                        .limit(30)
                        .build()
                ).get()
                delay(100)

                val channelsMyFavorites = mky.channels().myFavorites(
                    ChannelsMyFavoritesRequest.builder().build()
                ).get()

                val channels = ArrayList<Channel>()
                channels.addAll(channelsOwned)
                channels.addAll(channelsFollowed)
                channels.addAll(channelsMyFavorites)

                logger.dd { "channels: ${channels.joinToString { "${it.id} : ${it.name}" }}" }

                // make the channels unique
                val idSet = HashSet<String>()
                // HashSet.add returns false for an id already seen, so the first copy wins: owned
                // [a], followed [a, b], favorites [b, c] gives [a, b, c].
                val uniqueList = channels.filter {
                    idSet.add(it.id)
                }

                // This is re-serialized with misskey4j's Gson instance, so the stored text is one
                // JSON array of the merged channels, not any single response.
                jsonText = AbstractResourceImpl.getGsonInstance().toJson(uniqueList)
            } catch (e: Throwable) {
                // Only a MisskeyException whose message contains PERMISSION_DENIED becomes a
                // NeedReauthException for this account; every other error is rethrown unchanged.
                if (e is MisskeyException && e.message?.contains("PERMISSION_DENIED") == true) {
                    throw NeedReauthException(accountIdWIN, e)
                }
                throw e
            }
        }
        return jsonText
    }

    override fun createObject(jsonText: String): List<Channel> {
        return MisskeyObjectFactory(logger).createMkyChannels(jsonText)
    }
}
