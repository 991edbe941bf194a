/*
 * Reads viewModelStore from the lazy owner on every call, first initializing the owner if that has
 * not happened yet.
 */
package com.fennoria.pf_tw.timeline2

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelsStoreProducerAlt(private val ownerDelegate: Lazy<ViewModelStoreOwner>) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = ownerDelegate.value.viewModelStore
}
