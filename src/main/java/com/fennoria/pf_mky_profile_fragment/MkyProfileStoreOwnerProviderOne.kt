/*
 * Casts the producer's result to ViewModelStoreOwner; a null or other-typed result makes the cast
 * throw.
 */
package com.fennoria.pf_mky_profile_fragment

import androidx.lifecycle.ViewModelStoreOwner

private class MkyProfileStoreOwnerProviderOne(val ownerProducer: () -> Any?) :
  () -> ViewModelStoreOwner {
  override fun invoke(): ViewModelStoreOwner {
    return ownerProducer() as ViewModelStoreOwner
  }
}
