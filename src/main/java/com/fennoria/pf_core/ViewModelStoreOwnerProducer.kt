/*
 * Calls the wrapped owner producer on every invoke and adds no caching of its own.
 */
package com.fennoria.pf_core

import androidx.lifecycle.ViewModelStoreOwner

private class ViewModelStoreOwnerProducer(
    private val ownerProducer: () -> ViewModelStoreOwner
) : (() -> ViewModelStoreOwner) {
    override fun invoke() = ownerProducer()
}
