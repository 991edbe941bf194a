/*
 * Holds a lazily created logger and a Koin-injected ServiceFunctionProvider that is resolved with
 * that logger.
 */
package com.fennoria.core_compose

import com.fennoria.shared_api.ServiceFunctionProvider
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

object UniversalPostRenderer : KoinComponent {
    val logger by lazy { MyLogger("") }
    /**
     * The provider is resolved on first access, and the logger is passed as its definition
     * parameter.
     */
    val serviceFunctionProvider: ServiceFunctionProvider by inject {
        parametersOf(
            logger,
        )
    }
}
