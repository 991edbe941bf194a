@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

/*
 * Resolves a SharedUtilProvider from Koin each time it is invoked, exposed as a () ->
 * SharedUtilProvider function.
 */
package com.fennoria.publish_mky.worker

import com.fennoria.shared_api.SharedUtilProvider

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class SharedUtilProviderInjector(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> SharedUtilProvider {
    override fun invoke(): SharedUtilProvider {
        // If the component is a KoinScopeComponent, its own scope is used; otherwise the root
        // scope is. Qualifier and parameters are forwarded unchanged and may be null.
        val scope = if (thisInject is KoinScopeComponent) thisInject.scope else thisInject.getKoin().scopeRegistry.rootScope
        return scope.get(SharedUtilProvider::class, qualifier, parameters)
    }
}
