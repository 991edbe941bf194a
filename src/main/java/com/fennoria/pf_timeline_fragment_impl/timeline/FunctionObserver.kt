/*
 * Wraps a plain lambda as a LiveData observer that passes each value to it unchanged.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * カスタム Observer
 * Function を Observer として扱うためのカスタム Observer
 */
private class FunctionObserver(
        @Suppress("MemberVisibilityCanBePrivate")
        val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
        override fun onChanged(value: Any?) {
                function.invoke(value)
        }
        override val functionDelegate get() = function
        /**
         * Equality compares the wrapped functions, so two observers built around equal lambdas
         * count as the same observer wherever observers are matched by equality.
         */
        override fun equals(other: Any?): Boolean {
                val otherObserver = other as? Observer<*> ?: return false
                if (otherObserver !is FunctionAdapter) return false
                return functionDelegate == otherObserver.functionDelegate
        }
        /**
         * Hashes the wrapped function, keeping equal observers at the same hash code.
         */
        override fun hashCode(): Int {
                return functionDelegate.hashCode()
        }
}
