/*
 * Fetches a user's detailed profile by DID for the pager's current tab account, returning null
 * when the repository gives none.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.core_bsky.repository.BsGetUserDetailedByDidRepository
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewDetailed

suspend fun BsTimelineFragmentViewModel.loadUserDetailedByDid(did:String):ActorDefsProfileViewDetailed? {
    val repos = BsGetUserDetailedByDidRepository(
        pagerFragmentViewModel.tabAccountIdWIN,
        logger,
        did
    )
    return repos.loadAsyncOrNull(false)
}
