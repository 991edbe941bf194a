/*
 * Fetches the Misskey antenna list for one account and keeps it as JSON in a per-account cache
 * file. The overrides give AbstractCacheFileRepository its store, a parser to List<Antenna> and a
 * network loader.
 */
package com.fennoria.shared_core.repository

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.mst_core.MisskeyObjectFactory
import com.fennoria.shared_core.util.Misskey4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import misskey4j.entity.Antenna

// Misskeyアンテナリポジトリ
class MkyAntennasRepository(
    private val accountIdWIN: AccountIdWIN,
    logger: MyLogger
) : AbstractCacheFileRepository<List<Antenna>>(logger) {

    /**
     * Unlike the announcements cache, this file name has no instance name, and no third argument
     * is passed.
     */
    override val store: AccountCacheFileDataStore = AccountCacheFileDataStore(
        accountIdWIN.accountId,
        "mky_antennas.json"
    )

    override fun createObject(jsonText: String): List<Antenna> {
        return MisskeyObjectFactory(logger).createMkyAntennas(jsonText)
    }

    override suspend fun loadJsonFromAPI(): String {
        logger.dd("load from API")
        // Filled inside the IO block, because the block's value is not used as the result.
        var jsonText = ""
        Stats.useNetworkConnection {
            withContext(Dispatchers.IO) {
                val misskey4j = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)

                //----------------------------------------
                // アンテナ一覧
                //----------------------------------------
                val antennasListResponse = misskey4j.antennas().list()
                // Parsed here only so the antenna ids and names can be logged. The raw JSON is
                // what gets returned.
                val responseAntennas = antennasListResponse.get()
                logger.dd("antennas: ${responseAntennas.joinToString { "${it.id} : ${it.name}" }}")
                jsonText = antennasListResponse.json
            }
        }
        return jsonText
    }
}
