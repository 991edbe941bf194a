/*
 * Hands image uploading to the worker, passing this client for the worker to upload through.
 */
package com.fennoria.publish_bsky.worker

import com.fennoria.core_bsky.BlueskyClient
import com.fennoria.publish_common.model.AttachedMedia

fun BlueskyClient.uploadImageBlob(
    worker: BlueskyPostWorker,
    attachedMedia: AttachedMedia
) = worker.uploadImage(attachedMedia, this)
