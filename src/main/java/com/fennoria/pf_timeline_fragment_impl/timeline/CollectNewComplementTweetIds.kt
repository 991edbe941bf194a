/*
 * Feeds every id list emitted by the pager view model's event flow to a collector bound to this
 * fragment.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

private suspend fun TimelineFragment.collectNewComplementTweetIds() {
    pagerFragmentViewModel.newComplementTweetIdsEvent.collect(ComplementIdsCollector(this))
}
