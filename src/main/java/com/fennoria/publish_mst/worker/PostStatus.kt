/*
 * Posts a new status, optionally as a reply or quote, and returns the executed response.
 */
package com.fennoria.publish_mst.worker

import mastodon4j.MastodonClient
import mastodon4j.api.MastodonResponse
import mastodon4j.api.entity.Status

suspend fun MastodonClient.postStatus(
    text: String,
    inReplyToStatusId: String?,
    mediaIds: Array<String>,
    sensitive: Boolean,
    spoilerText: String?,
    visibility: Status.Visibility?,
    quoteId: String?,
    idempotencyKey: String?
): MastodonResponse<Status> {
    // The reply id is parsed with toLongOrNull, so a null or non-numeric id such as "abc" becomes
    // null and the status is posted without a reply target.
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
