/*
 * Passes each call through to the wrapped producer and returns its ViewModelStoreOwner, with no
 * caching of its own.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

import androidx.lifecycle.ViewModelStoreOwner
import kotlin.jvm.internal.Lambda

class TimelineFragmentOwnerProducer(private val ownerProducer: () -> ViewModelStoreOwner) :
    Lambda<ViewModelStoreOwner>(0), () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner {
        return ownerProducer()
    }
}
