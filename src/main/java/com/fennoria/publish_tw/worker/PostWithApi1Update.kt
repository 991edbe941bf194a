/*
 * Posts a prepared StatusUpdate through the v1 client that getV1 returns, and gives back the
 * resulting Status.
 */
package com.fennoria.publish_tw.worker

import com.fennoria.core_tw.util.getV1
import twitter4j.Status
import twitter4j.StatusUpdate
import twitter4j.Twitter

private suspend fun TwitterPublishWorker.postWithApi1Update(
    twitter: Twitter,
    update: StatusUpdate,
): Status {
    val twitter1 = twitter.getV1()
    return twitter1.updateStatus(update)
}
