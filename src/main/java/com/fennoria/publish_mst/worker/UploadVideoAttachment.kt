/*
 * Uploads a video given as multipart parts through the same media endpoint as images and returns
 * the executed response.
 */
package com.fennoria.publish_mst.worker

import mastodon4j.MastodonClient
import mastodon4j.api.MastodonResponse
import mastodon4j.api.entity.MediaAttachment
import okhttp3.MultipartBody

suspend fun MastodonClient.uploadVideoAttachment(
    parts: List<MultipartBody.Part>
): MastodonResponse<MediaAttachment> {
    return this.media.postMedia(parts).execute()
}
