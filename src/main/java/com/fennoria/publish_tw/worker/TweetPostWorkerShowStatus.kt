/*
 * Fetches the v1 Status for the tweet id held in a v2 create-tweet response.
 */
package com.fennoria.publish_tw.worker

import com.fennoria.core_tw.util.getV1
import twitter4j.CreateTweetResponse
import twitter4j.Status
import twitter4j.Twitter

internal fun showStatusV1(twitter: Twitter, response: CreateTweetResponse): Status =
    twitter.getV1().showStatus(response.id)
