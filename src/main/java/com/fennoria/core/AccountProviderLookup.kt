/*
 * Supplies an AccountProvider from Koin each time it is invoked, so it can be passed wherever a ()
 * -> AccountProvider function is expected. The optional qualifier and parameter factory are
 * forwarded unchanged to whichever scope performs the lookup.
 */
package com.fennoria.core

import com.fennoria.auth_api.AccountProvider

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class AccountProviderLookup(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> AccountProvider {
    override fun invoke(): AccountProvider {
        // A scope component resolves from its own scope, anything else from the root scope
        return if (thisInject is KoinScopeComponent) {
            thisInject.scope.get(AccountProvider::class, qualifier, parameters)
        } else {
            thisInject.getKoin().get(AccountProvider::class, qualifier, parameters)
        }
    }
}
