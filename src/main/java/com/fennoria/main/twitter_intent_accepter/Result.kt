/*
 * Lists every outcome the dispatcher can return for a Twitter URI; only search, timeline, status,
 * list and failure outcomes carry data.
 */
package com.fennoria.main.twitter_intent_accepter

import com.fennoria.domain.ScreenName

sealed class Result {
    object Tweet : Result()
    object Retweet : Result()
    object Like : Result()
    object User : Result()
    object Share : Result()
    data class Search(val query: String) : Result()
    data class UserTimeline(val screenName: ScreenName) : Result()
    data class Status(val screenName: ScreenName, val statusId: String) : Result()
    data class List(val screenName: ScreenName, val listSlug: String) : Result()
    object OtherTwitterUrl : Result()
    /**
     * Carries the reason text, so dispatch reports problems as a value instead of throwing.
     */
    data class Failure(val message: String) : Result()
}
