/*
 * Resolves an MfmToSpannedConverter from Koin each time it is invoked as a function.
 */
package com.fennoria.pf_mky_profile_fragment

import com.fennoria.timeline_renderer_api.MfmToSpannedConverter
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

private class MkyProfileMfmConverterProvider(
  val component: KoinComponent,
  val qualifier: Qualifier?,
  val parameters: ParametersDefinition?
) :
  () -> MfmToSpannedConverter {
  override fun invoke(): MfmToSpannedConverter {
    // A KoinScopeComponent resolves from its own scope; any other component uses the root scope of
    // its Koin instance, passing the stored qualifier and parameters.
    val scope = if (component is KoinScopeComponent) {
      component.scope
    } else {
      component.getKoin().scopeRegistry.rootScope
    }
    return scope.get(qualifier = qualifier, parameters = parameters)
  }
}
