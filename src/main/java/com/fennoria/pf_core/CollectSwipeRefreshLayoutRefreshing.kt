/*
 * Hands each refreshing state from the view model to a collector built for this fragment, logging
 * when collection begins.
 */
package com.fennoria.pf_core

internal suspend fun PagerFragmentImpl.collectSwipeRefreshLayoutRefreshing() {
    logger.dd { "collect swipeRefreshLayoutRefreshing" }
    pagerFragmentViewModel.swipeRefreshLayoutRefreshing.collect(SwipeRefreshLayoutRefreshingCollector(this))
}
