/*
 * Resolves the shared EventBus from Koin each time it is invoked. A KoinScopeComponent supplies
 * its own scope; any other component falls back to its Koin root scope, with the stored qualifier
 * and parameters passed to get.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.fennoria.periodic_job_impl

import com.fennoria.shared_core.EventBus
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class EventBusInjection(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : kotlin.Function0<Any?> {
    override fun invoke(): Any? {
        return (if (thisInject is KoinScopeComponent) thisInject.scope else thisInject.getKoin().scopeRegistry.rootScope).get<EventBus>(EventBus::class, qualifier, parameters)
    }
}
