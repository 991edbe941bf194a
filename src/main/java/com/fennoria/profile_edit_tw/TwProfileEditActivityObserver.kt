/*
 * Adapts a plain function into a lifecycle Observer that passes every changed value straight to
 * that function.
 */
package com.fennoria.profile_edit_tw

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class TwProfileEditActivityObserver(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
    /**
     * Equality and hash both come from the wrapped function, so two wrappers around the same
     * function compare equal and hash alike.
     */
    override fun equals(other: Any?): Boolean {
        return other is Observer<*> && other is FunctionAdapter && functionDelegate == other.functionDelegate
    }

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }

    override fun onChanged(value: Any?) {
        return function(value)
    }

    override val functionDelegate: Function<*>
        get() = function
}
