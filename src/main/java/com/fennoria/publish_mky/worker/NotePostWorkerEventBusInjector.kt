/*
 * Wraps a Koin lookup of EventBus in a no-argument function, so the dependency is fetched when the
 * function is invoked, not when the injector is built. Every call repeats both the scope choice
 * and the lookup. The KoinInternalApi opt-in is what permits reading scopeRegistry.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.fennoria.publish_mky.worker

import com.fennoria.shared_core.EventBus
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

public class NotePostWorkerEventBusInjector public constructor(
    thisInject: KoinComponent,
    qualifier: Qualifier?,
    parameters: Function0<ParametersHolder>?
) : Function0<EventBus?> {
    private val thisInject: KoinComponent

    private val qualifier: Qualifier?

    private val parameters: Function0<ParametersHolder>?

    init {
        this.thisInject = thisInject
        this.qualifier = qualifier
        this.parameters = parameters
    }

    // Resolves from the component's own scope if it has one, else from the root scope
    override fun invoke(): EventBus {
        val scope: Scope = if (thisInject is KoinScopeComponent) thisInject.scope else thisInject.getKoin().scopeRegistry.rootScope
        // The qualifier and parameter supplier pass straight through to Koin. A missing definition
        // makes Koin throw, which is why the non-null return narrows the declared EventBus?
        // result.
        return scope.get<EventBus>(
            EventBus::class,
            qualifier,
            parameters
        )
    }
}
