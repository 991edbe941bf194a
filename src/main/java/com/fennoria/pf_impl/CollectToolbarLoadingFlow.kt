/*
 * Logs, then suspends collecting the view model's toolbarLoadingFlow through a
 * ToolbarLoadingCollector bound to this fragment.
 */
package com.fennoria.pf_impl

suspend fun PagerFragmentImpl.collectToolbarLoadingFlow() {
    logger.dd("collect toolbarLoadingEvent")
    pagerFragmentViewModel.toolbarLoadingFlow.collect(
        ToolbarLoadingCollector(this)
    )
}
