/*
 * Resolves an EmojiHelper from Koin on every call, wrapping the lookup as a no-argument function
 * for deferred use.
 */
package com.fennoria.pf_tw_profile_fragment

import com.fennoria.emoji_api.EmojiHelper
import kotlin.jvm.functions.Function0
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Dependency provider from component
 */
internal class EmojiHelperProvider(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<EmojiHelper> {
    override fun invoke(): EmojiHelper {
        // Components that carry their own scope use it; otherwise the lookup goes to the Koin root
        // scope.
        val scope =
            when (koinComponent) {
                is KoinScopeComponent -> koinComponent.scope
                else -> koinComponent.getKoin().scopeRegistry.rootScope
            }
        // Qualifier and parameters, either of which may be null, are handed unchanged to the
        // scope's get.
        return scope.get(qualifier = qualifier, parameters = parameters)
    }
}
