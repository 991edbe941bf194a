/*
 * Forwards each call to the given owner producer and returns the owner it yields.
 */
package com.fennoria.pf_tw.timeline2

import androidx.lifecycle.ViewModelStoreOwner

class ViewModelsOwnerProducer(private val ownerProducer: () -> ViewModelStoreOwner) : Function0<ViewModelStoreOwner> {
    override fun invoke(): ViewModelStoreOwner = ownerProducer()
}
