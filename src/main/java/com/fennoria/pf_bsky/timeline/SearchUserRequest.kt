/*
 * Sends one searchActors call for the query text, resuming from a prior page's cursor when one is
 * given.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.core_bsky.BlueskyClient
import com.fennoria.core_bsky.BsPagerListData
import work.socialhub.kbsky.api.entity.app.bsky.actor.ActorSearchActorsRequest
import work.socialhub.kbsky.api.entity.app.bsky.actor.ActorSearchActorsResponse
import work.socialhub.kbsky.api.entity.share.Response

internal suspend fun searchUserRequest(client: BlueskyClient, text: String, pagerListData: BsPagerListData?): Response<ActorSearchActorsResponse> {
    return client.bluesky.actor().searchActors(ActorSearchActorsRequest(client.authProvider).also { req ->
        req.q = text
        // With no pager data or no stored cursor, the cursor stays null and the search starts from
        // the first page.
        req.cursor = pagerListData?.pager?.cursor
    })
}
