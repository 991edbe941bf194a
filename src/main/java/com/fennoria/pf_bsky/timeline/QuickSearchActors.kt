/*
 * Runs a typeahead actor search for the text on the tab's account through the auto-retry helper
 * and returns only the actor list from the response.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.core_bsky.Bsky4JUtil
import work.socialhub.kbsky.api.entity.app.bsky.actor.ActorSearchActorsTypeaheadRequest
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileView

suspend fun BsTimelineFragmentViewModel.quickSearchActors(text: String): List<ActorDefsProfileView> {
    return Bsky4JUtil.executeWithAutoRetry(pagerFragmentViewModel.tabAccountIdWIN, logger) { client ->
        client.bluesky.actor().searchActorsTypeahead(
            ActorSearchActorsTypeaheadRequest(client.authProvider).also {
                it.q = text
                // Caps the suggestions at eight actors per query.
                it.limit = 8
            }
        )
    }.data.actors
}
