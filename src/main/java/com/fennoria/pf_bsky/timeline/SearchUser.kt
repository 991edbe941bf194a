/*
 * Wraps the paged actor search in the pager's profile rate-limit wrapper under its own pair of
 * keys, separate from the typeahead search's keys.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.core_bsky.BsPagerListData
import work.socialhub.kbsky.api.entity.app.bsky.actor.ActorSearchActorsResponse

private suspend fun BsTimelineViewModel.searchUser(text: String, pagerListData: BsPagerListData?): ActorSearchActorsResponse {
    return pagerFragmentViewModel.lastBlueskyRequestDelegate.withProfileRateLimit("/b/userSearch", "searchActors") {
        searchUserResult(text, pagerListData)
    }
}
