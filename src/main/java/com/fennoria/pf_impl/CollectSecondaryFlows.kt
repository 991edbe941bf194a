/*
 * Starts three sibling coroutines in the receiver scope, one per flow, because each collect
 * suspends and would otherwise block the next from starting.
 */
package com.fennoria.pf_impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.collectSecondaryFlows(fragment: PagerFragmentImpl) {
    launch { fragment.collectExceptionOccurred() }
    launch { fragment.collectSwipeRefreshLayoutRefreshing() }
    launch { fragment.collectProgressMessage() }
}
