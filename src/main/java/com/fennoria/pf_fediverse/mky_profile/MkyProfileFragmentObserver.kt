/*
 * Wraps a one-argument function as a LiveData Observer that forwards each value to it.
 */
package com.fennoria.pf_fediverse.mky_profile

import androidx.lifecycle.Observer
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionAdapter

private class MkyProfileFragmentObserver(private val function: Function1<Any?, Unit>) : Observer<Any?>, FunctionAdapter {
    override fun onChanged(value: Any?) {
        this.function.invoke(value)
    }

    /**
     * Equality and hashCode follow the wrapped function, so two wrappers around the same lambda
     * count as one observer.
     */
    override fun equals(other: Any?): Boolean {
        val observer = other as? Observer<*> ?: return false
        return (observer is FunctionAdapter) && this.functionDelegate == observer.functionDelegate
    }

    override fun hashCode(): Int {
        return this.functionDelegate.hashCode()
    }

    override val functionDelegate: Function<*> = this.function
}
