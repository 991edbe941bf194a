/*
 * Calls verifyCredentials on the client's v1 API and returns the User that the call gives back.
 */
package com.fennoria.profile_edit_tw

import com.fennoria.core_tw.util.getV1
import twitter4j.Twitter
import twitter4j.User

fun loadProfileVerifyCredentials(twitter: Twitter): User {
    val v1Twitter = twitter.getV1()
    return v1Twitter.verifyCredentials()
}
