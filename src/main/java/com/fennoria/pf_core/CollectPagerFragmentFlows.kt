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

/**
 * Runs the blocks the view model hands over for the activity, while this fragment has one.
 */
internal suspend fun PagerFragmentImpl.collectFlow1() {
    pagerFragmentViewModel.withActivityFlow.collect { block ->
        fennoRiaActivity?.let { block(it) }
    }
}

/**
 * Runs the blocks the view model hands over for this fragment.
 */
internal suspend fun PagerFragmentImpl.collectFlow2() {
    pagerFragmentViewModel.withFragmentFlow.collect { block ->
        block(this)
    }
}

internal suspend fun PagerFragmentImpl.collectFlow3() {
    pagerFragmentViewModel.exceptionOccurred.collect(ExceptionCollector(this))
}
