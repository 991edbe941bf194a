@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

/*
 * Resolves FirebaseAnalyticsCompat from Koin each time it is invoked, exposed as a () ->
 * FirebaseAnalyticsCompat function.
 */
package com.fennoria.publish_mky.worker

import com.fennoria.common.FirebaseAnalyticsCompat

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class FirebaseAnalyticsCompatInjector(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> FirebaseAnalyticsCompat {
    override fun invoke(): FirebaseAnalyticsCompat {
        // The scope is chosen on every call: the component's own scope if it is a
        // KoinScopeComponent, otherwise the root scope; nothing is cached here.
        val scope = if (thisInject is KoinScopeComponent) thisInject.scope else thisInject.getKoin().scopeRegistry.rootScope
        return scope.get(FirebaseAnalyticsCompat::class, qualifier, parameters)
    }
}
