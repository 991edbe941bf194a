package com.fennoria.pf_core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each flow gets its own coroutine, because collect suspends and would otherwise block the
 * collectors after it.
 */
internal fun PagerFragmentImpl.collectPagerFragmentFlows(scope: CoroutineScope) {
    scope.launch {
        collectFlow1()
    }
    scope.launch {
        collectFlow2()
    }
    scope.launch {
        collectFlow3()
    }
    scope.launch {
        collectSwipeRefreshLayoutRefreshing()
    }
    scope.launch {
        collectProgressMessage()
    }
}
