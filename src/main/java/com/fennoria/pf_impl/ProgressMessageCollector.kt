/*
 * Drives the fragment's progress display from a nullable stream of message-and-flag pairs, where
 * null closes the display and a pair shows it or updates its text.
 */
package com.fennoria.pf_impl

import kotlinx.coroutines.flow.FlowCollector

class ProgressMessageCollector(private val fragment: PagerFragmentImpl) : FlowCollector<Pair<String, Boolean>?> {
    override suspend fun emit(s: Pair<String, Boolean>?) {
        if (s == null) {
            fragment.progressSupport.close()
        } else {
            // For example ("Loading", true) becomes showOrSetMessage(context, "Loading", true),
            // with the Boolean passed through unchanged.
            fragment.progressSupport.showOrSetMessage(
                fragment.requireContext(),
                s.first,
                s.second
            )
        }
    }
}
