/*
 * Edits the status editStatusId with new text, spoiler text, sensitive flag and media ids through
 * the client's statuses API. It executes the request synchronously and returns the response.
 */
package com.fennoria.publish_mst.worker

import mastodon4j.MastodonClient
import mastodon4j.api.MastodonResponse
import mastodon4j.api.entity.Status

fun MastodonClient.postTootStatus(
    editStatusId: String?,
    text: String?,
    spoilerText: String?,
    sensitive: Boolean,
    mediaIds: Array<String>
): MastodonResponse<Status> {
    return statuses.editStatus(
        editStatusId,
        text,
        spoilerText,
        sensitive,
        mediaIds.toList(),
    ).execute()
}
