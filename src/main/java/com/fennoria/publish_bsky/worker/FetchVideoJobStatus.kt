/*
 * Asks the video service for the processing status of an uploaded video job, identified by its id.
 */
package com.fennoria.publish_bsky.worker

import com.fennoria.core_bsky.BlueskyClient
import work.socialhub.kbsky.api.entity.app.bsky.video.VideoGetJobStatusRequest

fun BlueskyClient.fetchVideoJobStatus(jobId: String)
        = bluesky.video().getJobStatus(VideoGetJobStatusRequest(authProvider, jobId))
