/*
 * Wraps an owner producer so the owner is fetched only when invoked; each call asks the producer
 * again.
 */
package com.fennoria.pf_tw_profile_fragment

import androidx.lifecycle.ViewModelStoreOwner
import kotlin.jvm.functions.Function0

// ① owner を挟んで、ラムダ式(ViewModelStoreOwnerに変換するラムダ式） として提供する
internal class ViewModelOwnerSupplier(val ownerProducer: Function0<ViewModelStoreOwner>) : Function0<ViewModelStoreOwner> {
    override fun invoke(): ViewModelStoreOwner {
        return ownerProducer.invoke()
    }
}
