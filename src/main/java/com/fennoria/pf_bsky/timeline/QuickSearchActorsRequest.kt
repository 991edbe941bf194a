/*
 * Fetches typeahead actor suggestions for the query text using the tab's account, and returns only
 * the response's actors list.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.core_bsky.Bsky4JUtil
import work.socialhub.kbsky.api.entity.app.bsky.actor.ActorSearchActorsTypeaheadRequest
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileView

internal suspend fun quickSearchActorsRequest(model: BsTimelineViewModel, text: String): List<ActorDefsProfileView> {
    val accountIdWIN = model.pagerFragmentViewModel.tabAccountIdWIN
    return Bsky4JUtil.executeWithAutoRefresh(accountIdWIN, model.logger) { client ->
        client.bluesky.actor().searchActorsTypeahead(
            ActorSearchActorsTypeaheadRequest(client.authProvider).also { req ->
                req.q = text
            }
        )
    }.data.actors
}
