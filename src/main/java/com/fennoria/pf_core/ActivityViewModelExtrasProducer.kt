/*
 * Supplies view model creation extras: the given producer's result when one is set, otherwise the
 * host activity's defaults.
 */
package com.fennoria.pf_core

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

private class ActivityViewModelExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val fragment: Fragment
) : (() -> CreationExtras) {
    override operator fun invoke(): CreationExtras {
        // requireActivity throws while the fragment is detached.
        return extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
    }
}
