/*
 * Calls the producer and casts its result to ViewModelStoreOwner. Any other type throws
 * ClassCastException.
 */
package com.fennoria.pf_fediverse.mky_profile

import androidx.lifecycle.ViewModelStoreOwner
import kotlin.jvm.functions.Function0

class OwnerProducer(private val ownerProducer: () -> Any) : Function0<ViewModelStoreOwner> {
    override fun invoke(): ViewModelStoreOwner {
        return ownerProducer.invoke() as ViewModelStoreOwner
    }
}
