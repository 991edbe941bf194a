package com.fennoria.shared_core.util

import twitter4j.Status

/**
 * For a retweet the retweeted (original) status, otherwise the status itself.
 */
fun Status.getRetweetedStatusOrStatus(): Status {
    // The !! throws if isRetweet is true but retweetedStatus is null.
    return if (isRetweet) {
        // リツイートの場合はもとのつぶやきの方を返す
        this.retweetedStatus!!
    } else {
        this
    }
}

@get:JvmName("retweetedStatusOrStatusOf")
val Status.retweetedStatusOrStatus: Status
    get() = getRetweetedStatusOrStatus()

fun Status.getStatusUrl(): String {
    // For a retweet the URL points at the original tweet. The !! throws if no URL can be built.
    return TwitterUrlUtil.makeStatusUrl(getRetweetedStatusOrStatus())!!
}
