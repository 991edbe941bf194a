/*
 * Returns an AccountProvider each time it is invoked. It uses the component's own scope when it is
 * a KoinScopeComponent, otherwise the one reached through its koin, and passes along the stored
 * qualifier and parameters.
 */
package com.fennoria.pf_tw.timeline

import Mc.KoinComponent
import Mc.KoinScopeComponent

import com.fennoria.auth_api.AccountProvider

import Vc.Qualifier

class AccountProviderInjector(private val thisInject: KoinComponent, private val qualifier: Qualifier?, private val parameters: (() -> Any?)?) :
    Function0<AccountProvider> {
    override fun invoke(): AccountProvider {
        return (if (thisInject is KoinScopeComponent) thisInject.scope else thisInject.koin.d().b()).c(
            AccountProvider::class,
            qualifier,
            parameters
        )
    }
}
