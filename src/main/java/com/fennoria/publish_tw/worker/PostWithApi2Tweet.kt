/*
 * Creates a tweet through the v2 client from getV2, passing the reply text, the reply target, the
 * excluded reply users, the quoted tweet and the media ids, and returns the raw response
 * unchanged.
 */
package com.fennoria.publish_tw.worker

import com.fennoria.publish_common.usecase.ReplyParams
import twitter4j.CreateTweetResponse
import twitter4j.Twitter
import twitter4j.getV2

private suspend fun TwitterPublishWorker.postWithApi2Tweet(
    twitter: Twitter,
    replyParams: ReplyParams,
    mediaIds: LongArray,
    quoteTweetId: Long?,
): CreateTweetResponse {
    val postBuilder = twitter.getV2()
    val createTweetR = postBuilder.createTweet(
        text = replyParams.text,
        inReplyToTweetId = replyParams.inReplyToTweetId,
        excludeReplyUserIds = when {
            // An empty exclude list or an empty media array is passed on as null rather than as an
            // empty value.
            replyParams.excludeReplyUserIds.isEmpty() -> null
            else -> replyParams.excludeReplyUserIds
        },
        quoteTweetId = quoteTweetId,
        mediaIds = when {
            mediaIds.isEmpty() -> null
            else -> mediaIds.toTypedArray()
        },
    )
    return createTweetR
}
