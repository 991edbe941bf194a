/*
 * Adapts a lambda to a LiveData Observer whose equality and hash follow the wrapped function.
 */
package com.fennoria

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

private class SamObserver<T>(private val function: (T) -> Unit): Observer<T>, FunctionAdapter {

    override fun onChanged(param: T) {
        function(param)
    }

    /**
     * Two wrappers of the same lambda compare equal, as other FunctionAdapter observers do.
     */
    override fun equals(other: Any?): Boolean {
        return (other is Observer<*>) && (other is FunctionAdapter) &&
            getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }

    override fun getFunctionDelegate(): Function<*> = function
}
