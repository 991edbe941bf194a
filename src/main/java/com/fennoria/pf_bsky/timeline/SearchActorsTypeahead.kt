/*
 * Runs a Bluesky actor typeahead search for the given text through the client's actor resource,
 * authenticated by its auth provider, and returns the raw response.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.core_bsky.BlueskyClient

import work.socialhub.kbsky.api.app.bsky.ActorResource
import work.socialhub.kbsky.api.entity.app.bsky.actor.ActorSearchActorsTypeaheadRequest
import work.socialhub.kbsky.api.entity.app.bsky.actor.ActorSearchActorsTypeaheadResponse
import work.socialhub.kbsky.api.entity.share.Response

fun BlueskyClient.searchActorsTypeahead(text: String): Response<ActorSearchActorsTypeaheadResponse> {
    val actorResource: ActorResource = bluesky.actor()
    val actorSearchActorsTypeaheadRequest = ActorSearchActorsTypeaheadRequest(authProvider)
    actorSearchActorsTypeaheadRequest.q = text
    // This asks the server for at most eight suggestions.
    actorSearchActorsTypeaheadRequest.limit = 8
    return actorResource.searchActorsTypeahead(actorSearchActorsTypeaheadRequest)
}
