/*
 * Forwards to the given owner producer and calls it again on each invocation instead of caching
 * its result.
 */
package com.fennoria.pf_mst_timeline_fragment

import androidx.lifecycle.ViewModelStoreOwner
import kotlin.jvm.functions.Function0

class ViewModelStoreOwnerProvider(private val ownerProducer: Function0<ViewModelStoreOwner>)
    : Function0<ViewModelStoreOwner> {
    override fun invoke(): ViewModelStoreOwner {
        return ownerProducer.invoke()
    }
}
