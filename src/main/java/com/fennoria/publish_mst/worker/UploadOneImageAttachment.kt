/*
 * Uploads one image as the given multipart parts through the media API, synchronously returning
 * the attachment response.
 */
package com.fennoria.publish_mst.worker

import okhttp3.MultipartBody

import mastodon4j.MastodonClient
import mastodon4j.api.MastodonResponse
import mastodon4j.api.entity.MediaAttachment

fun MastodonClient.uploadOneImageAttachment(
    parts: List<MultipartBody.Part>
): MastodonResponse<MediaAttachment> {
    return media.postMedia(parts).execute()
}
