package com.fennoria.profile_edit_bsky

import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import work.socialhub.kbsky.BlueskyFactory
import work.socialhub.kbsky.api.entity.app.bsky.actor.ActorUpdateProfileRequest
import work.socialhub.kbsky.api.entity.app.bsky.actor.ActorUpdateProfileResponse
import work.socialhub.kbsky.api.entity.share.Response
import work.socialhub.kbsky.domain.Service
import work.socialhub.kbsky.model.share.Blob

/**
 * Runs on the IO dispatcher. A null banner sends the removal flag as true, and a non-null blob
 * sends it as false.
 */
internal suspend fun BsProfileEditActivityViewModel.saveOrRemoveBannerImage(bannerBlob: Blob?): Response<ActorUpdateProfileResponse> =
    withContext(Dispatchers.IO) {
        LastBlueskyRequestDelegate(logger).withProfile("/b/updateProfile", "updateProfile") {
            // The client only supplies its auth provider. The request itself goes through a
            // separate instance bound to the bsky.social URI.
            Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                // a null banner removes the current banner
                BlueskyFactory.instance(Service.BSKY_SOCIAL.uri).actor().updateProfile(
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
