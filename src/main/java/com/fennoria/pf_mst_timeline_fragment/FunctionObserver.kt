/*
 * Adapts a one-argument function into an Observer that forwards each changed value to that
 * function. Equality and hash code follow the wrapped function, so two wrappers of the same
 * function count as the same observer.
 */
package com.fennoria.pf_mst_timeline_fragment

import androidx.lifecycle.Observer
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserver<T : Any?>(private val function: Function1<T?, Unit>) :
    Observer<T>,
    FunctionAdapter {

    override fun getFunctionDelegate(): Function<Unit> = function

    override fun equals(other: Any?): Boolean {
        return other is Observer<*> &&
            other is FunctionAdapter &&
            getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }

    override fun onChanged(value: T) {
        function.invoke(value)
    }
}
