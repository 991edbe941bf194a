/*
 * Turns raw JSON strings into twitter4j model objects. Media, Tweet and User2 are each parsed from
 * a JSONObject built from the string, and any JSONException is rethrown as TwitterException, so
 * callers handle one exception type. Status picks either a GraphQL-shaped implementation or the
 * stock factory, depending on whether a type-name marker appears in the text.
 */
package com.fennoria.core_tw.util

import twitter4j.JSONException
import twitter4j.JSONObject
import twitter4j.Media
import twitter4j.Status
import twitter4j.StatusGraphqlImpl
import twitter4j.Tweet
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory
import twitter4j.User2

object TwitterObjectFactory2 {

    @Throws(TwitterException::class)
    fun createMedia(json: String): Media {
        return try {
            Media.parse(JSONObject(json))
        } catch (jsone: JSONException) {
            throw TwitterException(jsone)
        }
    }

    /**
     * Create twitter Status instance from a statusJson String fragment of a search results
     *
     * @param rawJSON raw JSON string
     * @return Status
     * @throws TwitterException when JSONObject initialization gets JSONException
     */
    @Throws(TwitterException::class)
    fun createStatus(rawJSON: String): Status {
        // This is a plain substring test on the whole raw text. Any occurrence of the marker, even
        // inside tweet text, sends the string to the GraphQL parser.
        return if (rawJSON.contains("__typename")) {
            StatusGraphqlImpl(rawJSON)
        } else {
            TwitterObjectFactory.createStatus(rawJSON)!!
        }
    }

    @Throws(TwitterException::class)
    fun createTweet(json: String): Tweet {
        return try {
            Tweet.parse(JSONObject(json))
        } catch (jsone: JSONException) {
            throw TwitterException(jsone)
        }
    }

    @Throws(TwitterException::class)
    fun createUser2(json: String): User2 {
        return try {
            User2.parse(JSONObject(json))
        } catch (jsone: JSONException) {
            throw TwitterException(jsone)
        }
    }
}
