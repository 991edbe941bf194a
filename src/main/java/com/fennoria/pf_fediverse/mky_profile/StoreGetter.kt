/*
 * Returns the ViewModelStore of the lazily held owner. The owner is created on the first call if
 * it is not already.
 */
package com.fennoria.pf_fediverse.mky_profile

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.jvm.functions.Function0

class StoreGetter(private val ownerDelegate: Lazy<ViewModelStoreOwner>) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return (ownerDelegate.value).viewModelStore
    }
}
