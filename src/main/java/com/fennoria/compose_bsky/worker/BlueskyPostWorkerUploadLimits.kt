/*
 * Asks the Bluesky video service for the account's upload limits, authenticating with the client's
 * access JWT, and returns the response payload.
 */
package com.fennoria.compose_bsky.worker

import com.fennoria.core_bsky.BlueskyClient
import work.socialhub.kbsky.api.entity.app.bsky.video.VideoGetUploadLimitsRequest
import work.socialhub.kbsky.api.entity.app.bsky.video.VideoGetUploadLimitsResponse

private suspend fun fetchUploadLimits(
    client: BlueskyClient
): VideoGetUploadLimitsResponse {
    val res = client.bluesky.video().getUploadLimits(VideoGetUploadLimitsRequest(client.accessJwt))
    return res.data
}
