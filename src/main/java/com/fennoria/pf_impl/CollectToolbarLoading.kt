/*
 * Launches toolbar-loading collection in the receiver scope and returns its Job, so it can be
 * cancelled on its own.
 */
package com.fennoria.pf_impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.collectToolbarLoading(fragment: PagerFragmentImpl) = launch {
    fragment.collectToolbarLoadingFlow()
}
