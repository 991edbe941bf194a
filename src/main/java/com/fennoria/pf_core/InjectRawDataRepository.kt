/*
 * Resolves a RawDataRepository from the Koin scope of the given component on every invoke,
 * forwarding the qualifier and parameters; Koin throws if nothing matches.
 */
package com.fennoria.pf_core

import android.content.ComponentCallbacks
import com.fennoria.db_api.RawDataRepository
import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * getKoinScope is Koin internal API, so calling it needs this opt-in.
 */
@OptIn(KoinInternalApi::class)
private class InjectRawDataRepository(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : (() -> RawDataRepository) {
    override operator fun invoke(): RawDataRepository {
        return callbacks.getKoinScope().get(RawDataRepository::class, qualifier, parameters)
    }
}
