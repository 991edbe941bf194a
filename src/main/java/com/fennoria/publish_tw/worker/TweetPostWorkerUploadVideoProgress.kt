/*
 * Publishes progress out of total to the notification, then sends an Uploading message for
 * draftKey on the event bus.
 */
package com.fennoria.publish_tw.worker

internal suspend fun TweetPostWorker.reportUploadProgress(
    progress: Int,
    total: Int,
) {
    notificationPresenter.publishProgress("Uploading...", progress, total)
    eventBus.sendPostProgressMessageIfPresent(draftKey, "Uploading...")
}
