/*
 * Returns the producer's extras when a producer is given and yields non-null. Otherwise it
 * resolves the owner through T_2.a and uses its default creation extras if it is an i_2, else
 * a_2.a_3.b.
 */
package com.fennoria.pf_impl

import Ga.m_2

import androidx.fragment.app.T_2
import androidx.lifecycle.i_2

import i2.a_2

class PagerFragmentImplViewModelsExtras(
    private val extrasProducer: Va.a_2<*>?,
    private val ownerDelegate: m_2<*>
) : Va.a_2<i2.a_2> {
    override fun invoke(): i2.a_2 {
        return extrasProducer?.invoke() as i2.a_2? ?: kotlin.run {
            val owner = T_2.a(ownerDelegate)
            (owner as? i_2)?.defaultViewModelCreationExtras ?: a_2.a_3.b
        }
    }
}
