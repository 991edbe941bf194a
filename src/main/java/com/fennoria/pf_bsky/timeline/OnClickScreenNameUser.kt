/*
 * Handles a tap on a user's name: it loads their profile by DID on the IO dispatcher, then either
 * reports failure or opens that user's timeline.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.core_bsky.toUserWrap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BsTimelineFragmentViewModel.onClickScreenNameUser(did: String) {
    val user =
        withContext(Dispatchers.IO) {
            val user = loadUserDetailedByDid(did)
            user
        }
    if (user == null) {
        pagerFragmentViewModel.showSnackbarOrToast("取得できないよう", true)
    } else {
        dispatch(BsTimelineFragmentViewModel.Effect.ShowUserTimeline(user.toUserWrap, true))
    }
}
