package com.fennoria.auth_api.di

import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.FlavorConstants

/**
 * Implemented by the Application object: the account objects every module needs.
 */
interface AuthInstanceProvider {
    val accountProvider: AccountProvider
    val accountRepository: AccountRepository
    val flavorConstants: FlavorConstants
}
