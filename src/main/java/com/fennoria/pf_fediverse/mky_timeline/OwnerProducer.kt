/*
 * Wraps an owner lambda as a function class; each call runs the lambda again without caching.
 */
package com.fennoria.pf_fediverse.mky_timeline

import androidx.lifecycle.ViewModelStoreOwner

class OwnerProducer(private val ownerProducer: () -> ViewModelStoreOwner) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner {
        return ownerProducer()
    }
}
