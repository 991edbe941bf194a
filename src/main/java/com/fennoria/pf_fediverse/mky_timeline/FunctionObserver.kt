/*
 * Adapts a plain function to a LiveData Observer, forwarding each value to it and basing equality
 * on the wrapped function.
 */
package com.fennoria.pf_fediverse.mky_timeline

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class FunctionObserver(private val function: (Any?) -> Unit) :
    Observer<Any?>, FunctionAdapter {
    override val functionDelegate: Function<*>
        get() = function

    override fun onChanged(it: Any?) {
        function(it)
    }

    /**
     * Any observer that is also a FunctionAdapter with an equal delegate counts as equal, even if
     * it is a different wrapper object.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Observer<*>) return false
        if (other !is FunctionAdapter) return false
        return functionDelegate == other.functionDelegate
    }

    /**
     * Uses the delegate's hash so it stays consistent with equals.
     */
    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }
}
