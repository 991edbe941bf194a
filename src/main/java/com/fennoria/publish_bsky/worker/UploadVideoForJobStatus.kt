/*
 * Hands video uploading to the worker, passing this client to upload through.
 */
package com.fennoria.publish_bsky.worker

import com.fennoria.core_bsky.BlueskyClient
import com.fennoria.publish_common.model.AttachedMedia

fun BlueskyClient.uploadVideoForJobStatus(
    worker: BlueskyPostWorker,
    attachedMedia: AttachedMedia
) = worker.uploadVideo(attachedMedia, this)
