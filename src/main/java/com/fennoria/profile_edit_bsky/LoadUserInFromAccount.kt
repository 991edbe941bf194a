/*
 * Fetches the detailed Bluesky profile for the view model's account. The lookup runs inside
 * executeWithAutoRetry with the client it supplies, and only the first element of the result is
 * returned.
 */
package com.fennoria.profile_edit_bsky

import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.repository.BlueskyAccountLoader
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewDetailed

internal suspend fun BsProfileEditActivityViewModel.loadUserInFromAccount(): ActorDefsProfileViewDetailed {
    return Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
        logger.dd { "accountId[${accountIdWIN.accountId.rawValue}]" }
        BlueskyAccountLoader(logger).showBskyUser(accountIdWIN.accountId.rawValue, client)
    }.first
}
