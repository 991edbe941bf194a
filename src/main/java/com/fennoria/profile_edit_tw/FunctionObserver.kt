/*
 * Wraps a one-argument function as a LiveData Observer that passes each value to it. Equality and
 * hashing use the wrapped function, so wrappers can match each other.
 */
package com.fennoria.profile_edit_tw

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class FunctionObserver(private val function: Function1<Any?, Unit>) : Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    override fun equals(other: Any?) = when {
        // Two wrappers are equal when their delegate functions are equal, for example one lambda
        // wrapped twice.
        other is Observer<*> && other is FunctionAdapter -> getFunctionDelegate() == other.getFunctionDelegate()
        else -> false
    }

    override fun hashCode() = getFunctionDelegate().hashCode()

    override fun onChanged(value: Any?) = function.invoke(value)
}
