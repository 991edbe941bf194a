/*
 * Runs the typeahead actor search for the given text inside the shared profile rate limit, under
 * both request labels.
 */
package com.fennoria.pf_bsky.timeline

import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileView

suspend fun BsTimelineFragmentViewModel.quickSearchActorsRateLimited(text: String): List<ActorDefsProfileView> {
    return pagerFragmentViewModel.lastBlueskyRequestDelegate.withProfileRateLimit(
        "/b/userSearchTypeahead",
        "searchUserTypeahead"
    ) {
        quickSearchActors(text)
    }
}
