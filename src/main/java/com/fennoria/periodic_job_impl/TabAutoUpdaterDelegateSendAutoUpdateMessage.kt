/*
 * Posts a localized fetching-progress text to the event bus as a Rewrite message, with the running
 * fetcher names joined one per line.
 */
package com.fennoria.periodic_job_impl

import com.fennoria.public_resource.R
import com.fennoria.shared_core.AutoUpdateMessageStatus

/**
 * An empty list joins to an empty string, so the message is still sent, just with no names in it.
 */
suspend fun TabAutoUpdaterDelegate.sendAutoUpdateMessage(runningFetcherNames: List<String>) {
    // 実行中のフェッチャー名を一覧表示するメッセージに差し替える
    eventBus.sendAutoUpdateMessage(
        context.getString(
            R.string.periodic_update_worker_fetching,
            runningFetcherNames.joinToString("\n")
        ),
        AutoUpdateMessageStatus.Rewrite
    )
}
