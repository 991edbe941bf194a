/*
 * Invokes the wrapped producer and casts its result to c0_2; the cast throws for anything else.
 */
package com.fennoria.pf_impl

import androidx.lifecycle.c0_2

class PagerFragmentImplViewModelsOwnerProducer(private val ownerProducer: Va.a_2<*>) : Va.a_2<c0_2> {
    override fun invoke(): c0_2 {
        return ownerProducer() as c0_2
    }
}
