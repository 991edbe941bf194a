/*
 * Builds a v2 create-tweet request from the reply text, reply target, excluded users, media ids
 * and optional quote id, and returns the API response.
 */
package com.fennoria.publish_tw.worker

import com.fennoria.publish_common.usecase.ReplyParams
import twitter4j.CreateTweetResponse
import twitter4j.Twitter
import twitter4j.v2

internal fun createTweetV2(
    twitter: Twitter,
    replyParams: ReplyParams,
    mediaIds: LongArray,
    quoteTweetId: Long?,
): CreateTweetResponse {
    val v2 = twitter.v2
    val text: String = replyParams.text
    val inReplyToTweetId: Long? = replyParams.inReplyToTweetId
    // Empty arrays are sent as "not specified"
    val excludeReplyUserIds: Array<Long>? = replyParams.excludeReplyUserIds.takeIf { it.isNotEmpty() }
    // This follows the same rule as the excluded users: no media ids become null, and otherwise
    // the LongArray is boxed for the call.
    val validMediaIds: LongArray? = mediaIds.takeIf { it.isNotEmpty() }
    return v2.createTweet(
        mediaIds = validMediaIds?.toTypedArray(),
        quoteTweetId = quoteTweetId,
        excludeReplyUserIds = excludeReplyUserIds,
        inReplyToTweetId = inReplyToTweetId,
        text = text,
    )
}
