package com.fennoria.profile_edit_bsky

import android.content.Context
import android.net.Uri
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.BlueskyClient
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.domain.Stats
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import work.socialhub.kbsky.BlueskyFactory
import work.socialhub.kbsky.api.entity.app.bsky.actor.ActorUpdateProfileRequest
import work.socialhub.kbsky.api.entity.app.bsky.actor.ActorUpdateProfileResponse
import work.socialhub.kbsky.api.entity.share.Response
import work.socialhub.kbsky.domain.Service
import work.socialhub.kbsky.model.share.Blob

class BsProfileEditActivityViewModel(
) {

    suspend fun saveOrRemoveBannerImage(
        dataUri: Uri?,
        context: Context,
    ) {
        // The outer finally clears the progress message on every path, including when emitting the
        // exception itself throws.
        try {
            try {
                // a null uri removes the banner
                var bannerBlob: Blob? = null
                if (dataUri != null) {
                    setProgressMessage("Saving...")
                    // Writing the temporary image runs on the IO dispatcher, off the caller's
                    // thread.
                    val tempImagePath = withContext(Dispatchers.IO) {
                        saveBannerTempImage(dataUri, context)
                    }
                    logger.dd { "saved: $tempImagePath" }
                    setProgressMessage("Uploading...")
                    bannerBlob = uploadBlobIn(tempImagePath)
                }
                setProgressMessage("Updating...")
                // bannerBlob is still null here when no uri was given.
                Stats.useNetworkConnection {
                    updateBannerBlob(bannerBlob)
                }
                setProgressMessage("Waiting...")
                // A half-second pause before the profile is reloaded.
                delay(500)
                setProgressMessage("Loading...")
                loadIn(accountIdWIN.accountId)
            } catch (e: Exception) {
                _exceptionOccurred.emit(e)
            }
        } finally {
            setProgressMessage(null)
        }
    }

    /**
     * Sends only the display name and description; avatar and banner are passed as null.
     */
    private suspend fun updateProfileContentRequest(): Response<ActorUpdateProfileResponse> {
        val response = withContext(Dispatchers.IO) {
            val delegate = LastBlueskyRequestDelegate(logger)
            delegate.withProfile("/b/updateProfile", "updateProfile") {
                Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                    val req = ActorUpdateProfileRequest(
                        client.authProvider,
                        displayName = displayName,
                        description = description,
                        avatar = null,
                        banner = null,
                    )
                    BlueskyFactory
                        .instance(Service.BSKY_SOCIAL.uri)
                        .actor()
                        .updateProfile(req)
                }
            }
        }
        return response
    }

    /**
     * Sends only the avatar blob, with display name, description and banner passed as null. No
     * dispatcher switch happens here, so the caller picks the thread.
     */
    private fun updateProfileImageRequest(
        client: BlueskyClient,
        avatarBlob: Blob,
    ): Response<ActorUpdateProfileResponse> {
        val req = ActorUpdateProfileRequest(
            client.authProvider,
            displayName = null,
            description = null,
            avatar = avatarBlob,
            banner = null,
        )
        return BlueskyFactory
            .instance(Service.BSKY_SOCIAL.uri)
            .actor()
            .updateProfile(req)
    }
}
