package com.fennoria.shared_core.util

import com.fennoria.auth_api.AccountProvider
import com.fennoria.domain.AccountIdWIN

/**
 * Remembers the main account when it is created, so that work started for one account can tell,
 * when it is done, whether the user has switched to another account meanwhile (and then drop its
 * result).
 */
class AccountChangeDetector(private val accountProvider: AccountProvider) {

    private val accountIdWINAtStart: AccountIdWIN = accountProvider.mainAccountIdWIN

    fun isAccountIdChanged(): Boolean {
        return accountProvider.mainAccountIdWIN != accountIdWINAtStart
    }
}
