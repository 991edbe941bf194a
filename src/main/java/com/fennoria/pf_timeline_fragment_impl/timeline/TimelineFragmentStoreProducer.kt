/*
 * Returns the ViewModelStore of the lazily held owner. Reading the Lazy resolves the owner on
 * first use and reuses it afterwards.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.jvm.internal.Lambda

class TimelineFragmentStoreProducer(private val ownerDelegate: Lazy<ViewModelStoreOwner>) :
    Lambda<ViewModelStore>(0), () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return ownerDelegate.value.viewModelStore
    }
}
