/*
 * Returns the viewModelStore of the lazily resolved owner. The owner is resolved on the first
 * call, and the store is read again on each call.
 */
package com.fennoria.pf_fediverse.mky_timeline

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreProducer(private val owner: Lazy<ViewModelStoreOwner>) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return owner.value.viewModelStore
    }
}
