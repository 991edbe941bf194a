/*
 * Logs, then suspends collecting the view model's swipeRefreshLayoutRefreshing flow through a
 * SwipeRefreshLayoutRefreshingCollector for this fragment.
 */
package com.fennoria.pf_impl

suspend fun PagerFragmentImpl.collectSwipeRefreshLayoutRefreshing() {
    logger.dd("collect swipeRefreshLayoutRefreshing")
    pagerFragmentViewModel.swipeRefreshLayoutRefreshing.collect(
        SwipeRefreshLayoutRefreshingCollector(this)
    )
}
