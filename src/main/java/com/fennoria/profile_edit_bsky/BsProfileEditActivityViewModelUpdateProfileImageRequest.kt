/*
 * Updates the account's profile with a new avatar Blob on Dispatchers.IO. The request passes
 * through LastBlueskyRequestDelegate.withProfile and then Bsky4JUtil.executeWithAutoRetry for
 * accountIdWIN, which hands each client to updateProfileImageBlock.
 */
package com.fennoria.profile_edit_bsky

import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import work.socialhub.kbsky.api.entity.app.bsky.actor.ActorUpdateProfileResponse
import work.socialhub.kbsky.api.entity.share.Response
import work.socialhub.kbsky.model.share.Blob

internal suspend fun BsProfileEditActivityViewModel.updateProfileImageRequest(
    avatarBlob: Blob,
): Response<ActorUpdateProfileResponse> = withContext(Dispatchers.IO) {
    val delegate = LastBlueskyRequestDelegate(logger)
    // Whatever withProfile returns is this function's result, so it must be a
    // Response<ActorUpdateProfileResponse>.
    delegate.withProfile(
        "/b/updateProfile",
        "updateProfile",
    ) {
        Bsky4JUtil.executeWithAutoRetry(
            accountIdWIN,
            logger
        ) { client ->
            updateProfileImageBlock(client, avatarBlob)
        }
    }
}
