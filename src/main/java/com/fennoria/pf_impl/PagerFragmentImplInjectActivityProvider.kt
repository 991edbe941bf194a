/*
 * Stores callbacks, qualifier and parameters at construction. Each invoke passes
 * ActivityProvider::class with the stored qualifier and parameters to c on jc.a_2.a(callbacks) and
 * returns the result as Any?.
 */
package com.fennoria.pf_impl

import android.content.ComponentCallbacks

import com.fennoria.shared_api.ActivityProvider

class PagerFragmentImplInjectActivityProvider : Va.a_2<Any?> {
    private val callbacks: ComponentCallbacks
    private val qualifier: wc.a_2?
    private val parameters: Va.a_2<*>?

    public constructor(callbacks: ComponentCallbacks, qualifier: wc.a_2?, parameters: Va.a_2<*>?) {
        this.callbacks = callbacks
        this.qualifier = qualifier
        this.parameters = parameters
    }

    override fun invoke(): Any? {
        return jc.a_2.a(callbacks).c(ActivityProvider::class, qualifier, parameters)
    }
}
