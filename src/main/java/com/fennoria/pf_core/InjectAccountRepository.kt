/*
 * Resolves an AccountRepository from the Koin scope of the given component each time it is
 * invoked, passing the qualifier and parameters through as given; a null qualifier selects the
 * unqualified definition.
 */
package com.fennoria.pf_core

import android.content.ComponentCallbacks
import com.fennoria.auth_api.AccountRepository
import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * getKoinScope is marked as Koin internal API, so this opt-in is required to call it.
 */
@OptIn(KoinInternalApi::class)
private class InjectAccountRepository(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : (() -> AccountRepository) {
    override operator fun invoke(): AccountRepository {
        return callbacks.getKoinScope().get(AccountRepository::class, qualifier, parameters)
    }
}
