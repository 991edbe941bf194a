/*
 * Resolves a SharedUtilProvider from the Koin scope tied to the given component, passing the
 * optional qualifier and parameters through unchanged.
 */
package com.fennoria.profile_edit_tw

import android.content.ComponentCallbacks

import com.fennoria.shared_api.SharedUtilProvider

import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * SharedUtilProviderインジェクション
 */
@OptIn(KoinInternalApi::class)
class SharedUtilInjection(
    private val componentCallbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> SharedUtilProvider {
    /**
     * Each call looks the scope up again, and no instance is kept in this object.
     */
    override fun invoke(): SharedUtilProvider =
        componentCallbacks.getKoinScope().get(SharedUtilProvider::class, qualifier, parameters)
}
