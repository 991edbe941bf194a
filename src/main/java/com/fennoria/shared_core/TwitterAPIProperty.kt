package com.fennoria.shared_core

import com.fennoria.db_api.model.TwitterAPIType

/**
 * One Twitter API method as TPTwitterAPIGate knows it: its name ("v1.getHomeTimeline",
 * "graphql.search", ...), whether the app may call it now, and the kind it is counted under in
 * the call history. The last flag is set for the v2 tweet lookups and timelines (getTweets,
 * getLikedTweets, getQuoteTweets, getReverseChronologicalTimeline); nothing reads it yet.
 */
data class TwitterAPIProperty(
    val apiMethodName: String,
    val isAvailable: Boolean,
    val apiType: TwitterAPIType,
    val isV2TweetsRead: Boolean,
)
