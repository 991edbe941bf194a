/*
 * Applies refresh-spinner requests from the view model to the fragment; null values are only
 * logged, while each non-null value is applied to the layout and then cleared in the view model.
 */
package com.fennoria.pf_core

import kotlinx.coroutines.flow.FlowCollector

class SwipeRefreshLayoutRefreshingCollector(private val fragment: PagerFragmentImpl) : FlowCollector<Boolean?> {
    override suspend fun emit(b: Boolean?) {
        fragment.logger.dd("swipeRefreshLayoutRefreshing: $b")
        if (b != null) {
            fragment.setSwipeRefreshLayoutRefreshing(b)
            // reset so the request is applied only once
            fragment.pagerFragmentViewModel.setSwipeRefreshLayoutRefreshing(null)
        }
    }
}
