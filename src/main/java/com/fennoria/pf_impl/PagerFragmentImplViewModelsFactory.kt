/*
 * Resolves the owner through T_2.a on each call. Its default ViewModel provider factory is used
 * when the owner is an i_2, and the fragment's own default factory otherwise.
 */
package com.fennoria.pf_impl

import Ga.m_2

import androidx.fragment.app.Fragment
import androidx.fragment.app.T_2
import androidx.lifecycle.a0_2
import androidx.lifecycle.i_2

class PagerFragmentImplViewModelsFactory(
    private val fragment: Fragment,
    private val ownerDelegate: m_2<*>,
) : Va.a_2<a0_2.c_2> {
    override fun invoke(): a0_2.c_2 {
        val owner = T_2.a(ownerDelegate)
        return (owner as? i_2)?.defaultViewModelProviderFactory
            ?: fragment.defaultViewModelProviderFactory
    }
}
