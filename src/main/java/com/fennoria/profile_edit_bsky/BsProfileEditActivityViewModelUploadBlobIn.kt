package com.fennoria.profile_edit_bsky

import com.fennoria.core_bsky.Bsky4JUtil
import java.io.File
import work.socialhub.kbsky.api.entity.com.atproto.repo.RepoUploadBlobRequest

/**
 * Reads the whole file into memory and always sends it as "image.jpg" with type image/jpeg,
 * regardless of its real format, to the account's own service.
 */
internal suspend fun BsProfileEditActivityViewModel.uploadBlobInBlob(
    tempImagePath: String
) = Bsky4JUtil.executeWithAutoRetry(
    accountIdWIN,
    logger
) { client ->
    val response = client.bluesky
        .repo()
        .uploadBlob(
            RepoUploadBlobRequest(
                client.authProvider,
                File(tempImagePath).readBytes(),
                "image.jpg",
                "image/jpeg",
            )
        )
    // This Blob reference is what updateProfileImageRequest takes as avatarBlob.
    val blob = response.data.blob
    blob
}
