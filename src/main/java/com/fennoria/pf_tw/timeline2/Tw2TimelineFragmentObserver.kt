/*
 * Adapts a one-argument function to the androidx Observer interface. Equality and hash code follow
 * the wrapped function, so two adapters around the same function count as one observer.
 */
package com.fennoria.pf_tw.timeline2

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

private class Tw2TimelineFragmentObserver(private val function: Function1<Any?, Unit>) : Observer<Any?>, FunctionAdapter {
    override val functionDelegate: Function<*>
        get() = function

    override fun onChanged(t: Any?) {
        function(t)
    }

    override fun equals(other: Any?): Boolean {
        // Any Observer that is also a FunctionAdapter is compared only by its delegate.
        return other is Observer<*> && other is FunctionAdapter && functionDelegate == other.functionDelegate
    }

    override fun hashCode(): Int {
      return functionDelegate.hashCode()
    }
}
