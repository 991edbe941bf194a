package com.fennoria.shared_api

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.UserWrap

/**
 * Loads the user of an account from its service. onStartAPI is called before the request is sent.
 */
interface ServiceAccountLoader {

    suspend fun loadAccountUser(
        accountIdWIN: AccountIdWIN,
        screenNameWIN: ScreenNameWIN,
        onStartAPI: (suspend (ScreenNameWIN) -> Unit)?
    ): UserWrap?
}
