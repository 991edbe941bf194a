/*
 * Builds a Twitter client for AccountId.DEFAULT and runs the credentials request through a
 * TPTwitterAPIGate made with the activity's logger.
 */
package com.fennoria.profile_edit_tw

import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.domain.AccountId
import twitter4j.User

suspend fun loadProfileUserGate(activity: ProfileEditActivity): User {
    val twitter = Twitter4JUtil.getTwitterInstance(AccountId.DEFAULT)
    val twitterApiGate = TPTwitterAPIGate(activity.logger)
    // The string labels the v1 endpoint, and the User from the block becomes this result.
    return twitterApiGate.call("v1.verifyCredentials") {
        loadProfileVerifyCredentials(twitter)
    }
}
