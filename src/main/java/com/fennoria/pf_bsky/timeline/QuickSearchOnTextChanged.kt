/*
 * Passes the changed query text straight to quickSearch.
 */
package com.fennoria.pf_bsky.timeline

suspend fun BsTimelineFragmentViewModel.quickSearchOnTextChanged(query: String) {
    quickSearch(query)
}
