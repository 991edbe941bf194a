/*
 * Returns the ViewModelStore of a lazily resolved owner; the first call triggers the resolution,
 * and later calls reuse that same owner.
 */
package com.fennoria.pf_mst_timeline_fragment

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.jvm.functions.Function0

class ViewModelStoreProvider(private val ownerDelegate: Lazy<ViewModelStoreOwner>)
    : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return ownerDelegate.value.viewModelStore
    }
}
