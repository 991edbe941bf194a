/*
 * Fetches the account's video upload limits and returns only the response data.
 */
package com.fennoria.publish_bsky.worker

import com.fennoria.core_bsky.BlueskyClient
import work.socialhub.kbsky.api.entity.app.bsky.video.VideoGetUploadLimitsRequest

fun BlueskyClient.fetchVideoUploadLimits()
        = bluesky.video().getUploadLimits(VideoGetUploadLimitsRequest(authProvider)).data
