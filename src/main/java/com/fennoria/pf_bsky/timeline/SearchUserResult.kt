/*
 * Fetches one page of full actor search results for the text under the shared profile rate limit,
 * with the request retried through the tab account's client.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.core_bsky.BsPagerListData
import com.fennoria.core_bsky.Bsky4JUtil
import work.socialhub.kbsky.api.entity.app.bsky.actor.ActorSearchActorsRequest
import work.socialhub.kbsky.api.entity.app.bsky.actor.ActorSearchActorsResponse

suspend fun BsTimelineFragmentViewModel.searchUserResult(
    text: String,
    lastBsPagerListData: BsPagerListData?
): ActorSearchActorsResponse {
    return pagerFragmentViewModel.lastBlueskyRequestDelegate.withProfileRateLimit(
        "/b/userSearch",
        "searchActors"
    ) {
        Bsky4JUtil.executeWithAutoRetry(
            pagerFragmentViewModel.tabAccountIdWIN,
            logger
        ) { client ->
                client.bluesky.actor().searchActors(
                    ActorSearchActorsRequest(client.authProvider).also {
                        it.q = text
                        // A null previous page or pager sends no cursor, so the search starts from
                        // its first page.
                        it.cursor = lastBsPagerListData?.pager?.cursor
                    }
                )
            }.data
    }
}
