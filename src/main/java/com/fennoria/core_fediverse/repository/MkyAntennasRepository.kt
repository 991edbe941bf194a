/*
 * Loads the account's antenna list from the Misskey API as raw JSON and parses it into Antenna
 * objects, with the same loader, parser and store shape as the announcements repository. Its cache
 * file name has no instance name.
 */
package com.fennoria.core_fediverse.repository

import com.fennoria.core_fediverse.MisskeyObjectFactory
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.MyLogger
import misskey4j.entity.Antenna

class MkyAntennasRepository(
    private val accountIdWIN: AccountIdWIN,
    logger: MyLogger
) : AbstractCacheFileRepository<List<Antenna>>(logger) {

    override val store = AccountCacheFileDataStore(accountIdWIN.accountId, "mky_antennas.json")

    override suspend fun loadJsonFromAPI(): String {

        logger.dd { "load from API" }
        // The block's result is not used, so the block writes its answer into this captured
        // variable.
        var jsonText = ""
        Stats.useNetworkConnection {
            val mky = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
            val response = mky.antennas().list()
            // The parsed list is used only for the debug log; what is returned is the response's
            // own JSON.
            val responseList = response.get()
            logger.dd { "antennas: ${responseList.joinToString { "${it.id} : ${it.name}" }}" }
            jsonText = response.json
        }
        return jsonText
    }

    override fun createObject(jsonText: String): List<Antenna> {
        return MisskeyObjectFactory(logger).createMkyAntennas(jsonText)
    }
}
