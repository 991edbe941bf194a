/*
 * Fetches the account's Misskey clip list as JSON and rebuilds Clip objects from JSON text,
 * supplying a per-account file store, an API loader and a parser to the generic cache-file
 * repository base. The loader returns the raw response JSON rather than the parsed array.
 */
package com.fennoria.core_fediverse.repository

import com.fennoria.core_fediverse.MisskeyObjectFactory
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.MyLogger
import misskey4j.api.response.clips.ClipsListResponse
import misskey4j.entity.Clip

class MkyClipsRepository(
    private val accountIdWIN: AccountIdWIN,
    logger: MyLogger
) : AbstractCacheFileRepository<List<Clip>>(logger) {

    /**
     * Keyed by account id, so each account gets its own mky_clips.json.
     */
    override val store = AccountCacheFileDataStore(accountIdWIN.accountId, "mky_clips.json")

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API" }
        // Assigned inside the lambda because the block's own result isn't used for the return
        // value.
        var jsonText = ""
        Stats.useNetworkConnection {
            val response = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger).clips().list()
            // This cast array is used only for the debug log below.
            val clipsListResponses = response.get() as Array<ClipsListResponse>
            logger.dd { "clips: " + clipsListResponses.joinToString { it.id + " : " + it.name } }
            jsonText = response.json
        }
        return jsonText
    }

    /**
     * Rebuilds the clip list from JSON text, such as the response body that loadJsonFromAPI
     * returns, by handing it to the factory.
     */
    override fun createObject(jsonText: String): List<Clip> {
        return MisskeyObjectFactory(logger).createMkyClips(jsonText)
    }
}
