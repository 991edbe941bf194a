/*
 * Resolves the FirebaseAnalyticsCompat wrapper from Koin lazily, each time the instance is
 * invoked. The scope comes from the holder itself when it implements KoinScopeComponent, or else
 * from the root scope. The qualifier and parameters are passed through as given.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.fennoria.publish_mst.worker

import com.fennoria.common.FirebaseAnalyticsCompat
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class FirebaseAnalyticsInjector (
    private val koinHolder: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
): () -> FirebaseAnalyticsCompat {
    override fun invoke(): FirebaseAnalyticsCompat {
        // Falling back to the root scope means only globally declared definitions can be resolved
        // for holders that are not scoped.
        val scope = if (koinHolder is KoinScopeComponent) {
            koinHolder.scope
        } else {
            koinHolder.getKoin().scopeRegistry.rootScope
        }
        return scope.get<FirebaseAnalyticsCompat>(
            clazz = FirebaseAnalyticsCompat::class,
            qualifier,
            parameters
        )
    }

}
