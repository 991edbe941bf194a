/*
 * Forwards to the given owner producer on each call, so the owner is obtained when invoked rather
 * than when this object is built.
 */
package com.fennoria.pf_tw_profile_fragment

import androidx.lifecycle.ViewModelStoreOwner
import kotlin.jvm.functions.Function0

internal class OwnerSupplier(val ownerProducer: Function0<ViewModelStoreOwner>) : Function0<ViewModelStoreOwner> {
    override fun invoke(): ViewModelStoreOwner {
        return ownerProducer.invoke()
    }
}
