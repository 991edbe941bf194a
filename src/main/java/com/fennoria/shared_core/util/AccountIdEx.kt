package com.fennoria.shared_core.util

import android.content.Context
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The default account id stands for "the main account": these resolve it to the main account's
 * id. Any other id is returned as it is.
 */
private object MainAccountHolder : KoinComponent {
    val accountProvider: AccountProvider by inject()
}

fun AccountId.orMainAccountId(): AccountId {
    return if (isDefaultAccountId) MainAccountHolder.accountProvider.mainAccountId else this
}

/**
 * The context is not needed any more (the account provider is injected); kept for the callers
 * that pass one.
 */
@Suppress("UNUSED_PARAMETER")
fun AccountId.orMainAccountId(context: Context?): AccountId = orMainAccountId()

fun AccountIdWIN.orMainAccountIdWIN(): AccountIdWIN {
    return if (isDefaultAccountId) MainAccountHolder.accountProvider.mainAccountIdWIN else this
}

fun AccountIdWIN.orMainAccountIdWIN(mainAccountIdWIN: AccountIdWIN): AccountIdWIN {
    return if (isDefaultAccountId) mainAccountIdWIN else this
}

/**
 * True when the id is set and differs from the main account's id.
 */
fun AccountId.isNotMainAccountId(): Boolean {
    return !isDefaultAccountId && this != MainAccountHolder.accountProvider.mainAccountId
}

/**
 * The service of the stored account with this id, or null when no such account is stored.
 */
fun AccountIdWIN.lookupServiceType(accountRepository: AccountRepository): ServiceType? {
    return accountRepository.getAccountByAccountId(this.orMainAccountIdWIN())?.serviceType
}

@JvmName("lookupServiceTypeOf")
fun lookupServiceType(accountIdWIN: AccountIdWIN, accountRepository: AccountRepository): ServiceType? {
    return accountIdWIN.lookupServiceType(accountRepository)
}

/**
 * The alias the user gave the account, or "@" and its screen name (with the instance for the
 * Fediverse services) when there is none.
 */
val TPAccount.accountAliasOrScreenName: String
    get() {
        val alias = accountAlias
        return if (alias.isNullOrEmpty()) "@" + screenNameWIN.stripTwTaiBsInstance else alias
    }

@JvmName("accountAliasOrScreenNameOf")
fun TPAccount.getAccountAliasOrScreenName(): String = accountAliasOrScreenName
