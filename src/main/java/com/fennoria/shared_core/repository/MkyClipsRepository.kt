/*
 * Fetches the account's Misskey clip list and returns the raw response JSON for caching in a
 * per-account file, while createObject parses that text back into clips. Unlike the channel
 * repository, it does no merging, pausing or error translation.
 */
package com.fennoria.shared_core.repository

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.mst_core.MisskeyObjectFactory
import com.fennoria.shared_core.util.Misskey4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import misskey4j.entity.Clip

class MkyClipsRepository(
    private val accountIdWIN: AccountIdWIN,
    logger: MyLogger,
) : AbstractCacheFileRepository<List<Clip>>(logger) {
    override val store = AccountCacheFileDataStore(accountIdWIN.accountId, "mky_clips.json")

    override suspend fun loadJsonFromAPI(): String {
        logger.dd("load from API")

        var jsonText = ""
        Stats.useNetworkConnection {
            withContext(Dispatchers.IO) {
                val misskey = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
                val clipsRequest = misskey.clips().list()
                val clips = clipsRequest.get()
                // The parsed clips are used only for this debug log.
                logger.dd("clips: ${clips.joinToString { "${it.id} : ${it.name}" }}")
                // The text is read from the request after get() completes instead of being
                // reserialized from the parsed clips.
                jsonText = clipsRequest.json
            }
        }
        return jsonText
    }

    override fun createObject(jsonText: String): List<Clip> {
        return MisskeyObjectFactory(logger).createMkyClips(jsonText)
    }
}
