/*
 * Turns a v2 create-tweet response into a full Status by looking up its id through the v1 client.
 */
package com.fennoria.publish_tw.worker

import com.fennoria.core_tw.util.getV1
import twitter4j.CreateTweetResponse
import twitter4j.Status
import twitter4j.Twitter

private suspend fun TwitterPublishWorker.postWithApi2Show(
    twitter: Twitter,
    r: CreateTweetResponse,
): Status {
    val twitter1 = twitter.getV1()
    return twitter1.showStatus(r.id)
}
