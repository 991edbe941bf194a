package com.fennoria.shared_core

import com.fennoria.domain.AccountIdWIN

/**
 * The service refused the account's token for this call (a permission the login did not grant):
 * the user has to log in again with that account.
 */
class NeedReauthException(
    val accountIdWIN: AccountIdWIN,
    cause: Throwable,
) : Exception("need reauthentication: $accountIdWIN", cause)
