/*
 * Edits an existing status by id through the client's statuses API. The media id array is turned
 * into a list, the request is executed and the response returned.
 */
package com.fennoria.publish_mst.worker

import mastodon4j.MastodonClient
import mastodon4j.api.MastodonResponse
import mastodon4j.api.entity.Status

/**
 * Edits an existing status by id through the client's statuses API. The media id array is turned
 * into a list, the request is executed and the response returned.
 */
suspend fun MastodonClient.editStatus(
    editStatusId: String,
    text: String?,
    spoilerText: String?,
    sensitive: Boolean,
    mediaIds: Array<String>
): MastodonResponse<Status> {
    return this.statuses.editStatus(editStatusId, text, spoilerText, sensitive, mediaIds.toList()).execute()
}
