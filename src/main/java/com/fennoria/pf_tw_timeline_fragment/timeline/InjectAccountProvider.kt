/*
 * A no-argument function object that does no work until invoked; each invoke picks a Koin scope
 * afresh and returns that scope's e result for AccountProvider as Any?.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline

import com.fennoria.auth_api.AccountProvider
import qg.KoinComponent
import qg.KoinScopeComponent
import zg.Qualifier

internal class InjectAccountProvider(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> Any?)?
) : () -> Any? {
    override fun invoke(): Any? {
        // Use the component's own scope if it has one, otherwise the root scope
        val scope = if (koinComponent is KoinScopeComponent) {
            koinComponent.a()
        } else {
            koinComponent.getKoin().d().c()
        }
        // The qualifier and parameter supplier may each be null and are passed through unchanged.
        val injected = scope.e(AccountProvider::class, qualifier, parameters)
        return injected
    }
}
