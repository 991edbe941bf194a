/*
 * Wraps a plain function as a lifecycle Observer that forwards each changed value to it, with
 * equality based on the wrapped function.
 */
package com.fennoria.pf_legacy_timeline.timeline

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

// Observer#observe(LifecycleOwner, Observer) 用アダプタ
internal class ObserverFunctionAdapter(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
    /**
     * Any Observer that is also a FunctionAdapter with an equal delegate counts as equal, whatever
     * its concrete class.
     */
    override fun equals(other: Any?): Boolean =
            other is Observer<*> &&
                    other is FunctionAdapter &&
                    getFunctionDelegate() == other.getFunctionDelegate()

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * The hash comes from the wrapped function, which keeps it consistent with equals.
     */
    override fun hashCode(): Int = getFunctionDelegate().hashCode()

    override fun onChanged(value: Any?): Unit {
        function.invoke(value)
    }
}
