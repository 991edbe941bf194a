/*
 * Resolves the owner through T_2.a afresh on every invoke and returns that owner's viewModelStore.
 */
package com.fennoria.pf_impl

import Ga.m_2

import androidx.fragment.app.T_2
import androidx.lifecycle.b0_2

class PagerFragmentImplViewModelsStore(private val ownerDelegate: m_2<*>) : Va.a_2<b0_2> {
    override fun invoke(): b0_2 {
        return T_2.a(ownerDelegate).viewModelStore
    }
}
