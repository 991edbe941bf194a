/*
 * Resolves an MfmToSpannedConverter from Koin on each call. A KoinScopeComponent uses its own
 * scope, and any other KoinComponent uses the root scope.
 */
package com.fennoria.pf_fediverse.mky_profile

import com.fennoria.timeline_renderer_api.MfmToSpannedConverter
import kotlin.jvm.functions.Function0
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class MfmConverterGetter(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: Function0<ParametersHolder>?
) : Function0<MfmToSpannedConverter> {
    override fun invoke(): MfmToSpannedConverter {
        val lScope: Scope = if (this.thisInject is KoinScopeComponent) {
            this.thisInject.scope
        } else {
            this.thisInject.getKoin().scopeRegistry.rootScope
        }
        // The constructor's qualifier and parameters producer go straight to Koin unchanged, so
        // either may be null.
        return lScope.get<MfmToSpannedConverter>(
            MfmToSpannedConverter::class,
            this.qualifier,
            this.parameters
        )
    }
}
