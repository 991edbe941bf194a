/*
 * Sends a Bluesky profile update that either sets a new banner or clears the current one. The call
 * is wrapped in LastBlueskyRequestDelegate's withProfile. Inside that, executeWithAutoRetry
 * supplies the client that builds and sends the ActorUpdateProfileRequest, and the response is
 * handed back to the caller.
 */
package com.fennoria.profile_edit_bsky

import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import work.socialhub.kbsky.api.entity.app.bsky.actor.ActorUpdateProfileRequest
import work.socialhub.kbsky.api.entity.app.bsky.actor.ActorUpdateProfileResponse
import work.socialhub.kbsky.api.entity.share.Response
import work.socialhub.kbsky.model.share.Blob

internal suspend fun BsProfileEditActivityViewModel.saveOrRemoveBannerImage(bannerBlob: Blob?): Response<ActorUpdateProfileResponse> =
    withContext(Dispatchers.IO) {
        LastBlueskyRequestDelegate(logger).withProfile("/b/updateProfile", "updateProfile") {
            // The request goes to the client's own instance, with its auth provider.
            Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                // a null banner removes the current banner
                client.bluesky.actor().updateProfile(
                    ActorUpdateProfileRequest(
                        client.authProvider,
                        null,
                        null,
                        null,
                        bannerBlob,
                        bannerBlob == null
                    )
                )
            }
        }
    }
