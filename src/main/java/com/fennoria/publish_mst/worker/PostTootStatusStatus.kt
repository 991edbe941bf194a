/*
 * Posts a new status with the given text, media, flags, visibility, quote id and idempotency key,
 * executing synchronously and returning the response.
 */
package com.fennoria.publish_mst.worker

import mastodon4j.MastodonClient
import mastodon4j.api.MastodonResponse
import mastodon4j.api.entity.Status

fun MastodonClient.postTootStatusStatus(
    text: String?,
    inReplyToStatusId: String?,
    mediaIds: Array<String>,
    sensitive: Boolean,
    spoilerText: String?,
    visibility: Status.Visibility,
    quoteId: String?,
    idempotencyKey: String?
): MastodonResponse<Status> {
    return this.statuses.postStatus(
        text,
        inReplyToStatusId?.toLongOrNull(),
        mediaIds.toList(),
        sensitive,
        spoilerText,
        visibility,
        quoteId,
        idempotencyKey
    ).execute()
}
