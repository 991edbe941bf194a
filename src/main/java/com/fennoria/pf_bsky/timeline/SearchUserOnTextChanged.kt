/*
 * On text change, runs the user search with its final flag set to true.
 */
package com.fennoria.pf_bsky.timeline

suspend fun BsTimelineFragmentViewModel.searchUserOnTextChanged(query: String) {
    searchUser(query, null, true)
}
