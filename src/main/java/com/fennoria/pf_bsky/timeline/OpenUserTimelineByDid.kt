/*
 * Looks up a user by DID on the IO dispatcher for the tab's account, then either shows a failure
 * message or opens that user's timeline.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.core_bsky.repository.BsGetUserDetailedByDidRepository
import com.fennoria.core_bsky.toUserWrap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BsTimelineViewModel.openUserTimelineByDid(did: String) {
    val user = withContext(Dispatchers.IO) {
        BsGetUserDetailedByDidRepository(
            pagerFragmentViewModel.tabAccountIdWIN,
            logger,
            did
        ).loadAsyncOrNull(false)
    }
    // When no user comes back, only the message is shown and no effect is dispatched.
    if (user == null) {
        pagerFragmentViewModel.showSnackbarOrToast("取得できないよう", true)
    } else {
        dispatch(BsTimelineViewModel.Effect.ShowUserTimeline(user.toUserWrap, true))
    }
}
