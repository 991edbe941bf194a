/*
 * Uploads one image as the given multipart parts through the media API, synchronously returning
 * the attachment response.
 */
package com.fennoria.publish_mst.worker

import Ac.y_2

import mastodon4j.MastodonClient
import mastodon4j.api.MastodonResponse
import mastodon4j.api.entity.MediaAttachment

fun MastodonClient.uploadOneImageAttachment(
    parts: List<y_2.c_2>
): MastodonResponse<MediaAttachment> {
    return media.postMedia(parts).execute()
}
