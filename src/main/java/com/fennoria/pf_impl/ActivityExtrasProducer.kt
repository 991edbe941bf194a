/*
 * Supplies CreationExtras for activity-scoped view models: the caller-given producer is used when
 * present, otherwise the host activity's default extras, which needs an attached fragment.
 */
package com.fennoria.pf_impl

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val fragment: Fragment
) : () -> CreationExtras {

    override fun invoke(): CreationExtras {
        return extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
    }
}
