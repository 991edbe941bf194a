/*
 * Resolves a screen name to a UserWrap by loading its profile through TaiProfileRepository and
 * converting the profile data. The public entry point turns any exception into a logged null.
 */
package com.fennoria.core_taittsuu.repository

import com.fennoria.core_taittsuu.toUserWrap
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.UserWrap
import com.fennoria.shared_api.ServiceAccountLoader
import jp.quasatro.util.MyLogger
import brisatro.entity.TaiProfileResult

class TaittsuuAccountLoader(private val logger: MyLogger) : ServiceAccountLoader {
    private suspend fun loadTaittsuuAccountUser(
        accountIdWIN: AccountIdWIN,
        screenNameWIN: ScreenNameWIN,
        onStartAPI: (suspend (ScreenNameWIN) -> Unit)?
    ): UserWrap {
        val repository = TaiProfileRepository(accountIdWIN, logger, screenNameWIN.screenName)
        // The listener forwards the screen name to onStartAPI, and does nothing when no callback
        // was supplied.
        repository.setBeforeAPICallListener { onStartAPI?.invoke(screenNameWIN) }
        val taiProfileResult: TaiProfileResult = repository.loadAsync(false)
        // Only the profile's data part is converted; the rest of the result is discarded.
        return taiProfileResult.data.toUserWrap
    }

    override suspend fun loadAccountUser(
        accountIdWIN: AccountIdWIN,
        screenNameWIN: ScreenNameWIN,
        onStartAPI: (suspend (ScreenNameWIN) -> Unit)?
    ): UserWrap? {
        // Callers get null instead of an exception on any failure, after the error is logged.
        try {
            return loadTaittsuuAccountUser(accountIdWIN, screenNameWIN, onStartAPI)
        } catch (e: Exception) {
            logger.ee(e)
        }
        return null
    }
}
