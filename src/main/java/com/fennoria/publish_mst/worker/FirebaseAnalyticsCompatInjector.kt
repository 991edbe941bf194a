@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

/*
 * Fetches a FirebaseAnalyticsCompat from Koin on every invoke. If the host component implements
 * KoinScopeComponent, the lookup goes through that component's scope, and otherwise through the
 * root scope. The stored qualifier and parameters go to get as given, and as a function type it
 * can serve as a lazy initializer.
 */
package com.fennoria.publish_mst.worker

import com.fennoria.common.FirebaseAnalyticsCompat

import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class FirebaseAnalyticsCompatInjector(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> FirebaseAnalyticsCompat {
    override fun invoke(): FirebaseAnalyticsCompat {
        return (if (thisInject is KoinScopeComponent) {
            thisInject.scope
        } else {
            thisInject.getKoin().scopeRegistry.rootScope
        }).get(
            FirebaseAnalyticsCompat::class,
            qualifier,
            parameters
        )
    }
}
