/*
 * Verifies the given client's credentials through the v1 API and returns the authenticated user.
 */
package com.fennoria.profile_edit_tw

import com.fennoria.core_tw.util.v1
import twitter4j.Twitter
import twitter4j.User

private suspend fun verifyBannerCredentials(twitter: Twitter): User {
    return twitter.v1.verifyCredentials()
}
