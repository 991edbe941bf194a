/*
 * Logs each non-null error emitted to this collector, then passes every value, null included, to
 * the shared error toast-or-dialog helper using the fragment's context.
 */
package com.fennoria.pf_core

import com.fennoria.shared_core.util.CoroutineUtil
import kotlinx.coroutines.flow.FlowCollector

class ExceptionCollector(private val fragment: PagerFragmentImpl) : FlowCollector<Throwable?> {
    override suspend fun emit(e: Throwable?) {
        if (e != null) {
            fragment.logger.ee(e)
        }
        CoroutineUtil.showCommonErrorMessageToastOrDialog(fragment.requireContext(), e)
    }
}
