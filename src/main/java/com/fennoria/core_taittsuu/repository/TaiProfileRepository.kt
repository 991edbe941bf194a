/*
 * Fetches one user's profile JSON for a given account, caches it in a file named after the screen
 * name and converts the text into a TaiProfileResult through TaittsuuObjectFactory.
 */
package com.fennoria.core_taittsuu.repository

import com.fennoria.core_taittsuu.BrisatroUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ScreenName
import com.fennoria.domain.Stats
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.MyLogger
import brisatro.methods.methods
import brisatro.TaittsuuObjectFactory
import brisatro.entity.TaiProfileResult

class TaiProfileRepository(
    private val accountIdWIN: AccountIdWIN,
    logger: MyLogger,
    private val screenName: ScreenName
) : AbstractCacheFileRepository<TaiProfileResult>(logger) {

    /**
     * Including the screen name in the file name gives each looked-up user a separate cache entry
     * under the same account.
     */
    override val store = AccountCacheFileDataStore(accountIdWIN.accountId, "tai_profile_${screenName.rawValue}.json", 300)

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API" }

        // The JSON is captured through this variable from inside the block, not taken from the
        // block's result.
        var json = ""
        Stats.useNetworkConnection {
            val taittsuu = BrisatroUtil.getTaittsuuInstance(accountIdWIN, logger)
            val response = taittsuu.methods.profile(screenName.rawValue)
            // A missing JSON body becomes an empty string, so this method never returns null.
            json = response.json ?: ""
        }
        return json
    }

    override fun createObject(jsonText: String): TaiProfileResult {
        return TaittsuuObjectFactory(logger).createTaiProfileResult(jsonText)
    }
}
