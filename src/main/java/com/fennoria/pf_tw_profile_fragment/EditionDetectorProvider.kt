/*
 * Looks up an EditionDetector from Koin each time it is invoked, so a caller can hold the lookup
 * as a deferred function instead of a resolved instance.
 */
package com.fennoria.pf_tw_profile_fragment

import com.fennoria.main_usecase_api.EditionDetector
import kotlin.jvm.functions.Function0
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Dependency provider from component
 */
internal class EditionDetectorProvider(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<EditionDetector> {
    override fun invoke(): EditionDetector {
        // A scope-aware component resolves from its own scope; any other component uses the root
        // scope of its Koin instance.
        val scope =
            when (koinComponent) {
                is KoinScopeComponent -> koinComponent.scope
                else -> koinComponent.getKoin().scopeRegistry.rootScope
            }
        // The qualifier and the parameters function, either possibly null, pass straight through
        // to the scope lookup.
        return scope.get(qualifier = qualifier, parameters = parameters)
    }
}
