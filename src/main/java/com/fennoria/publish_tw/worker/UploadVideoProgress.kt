/*
 * Shows upload progress in the notification and sends an event-bus message keyed by draftKey.
 */
package com.fennoria.publish_tw.worker

private suspend fun TwitterPublishWorker.uploadVideoProgress(
    progress: Int,
    max: Int,
) {
    notificationPresenter.publishProgress("Uploading...", progress, max)
    eventBus.sendPostProgressMessageIfPresent(draftKey, "Uploading...")
}
