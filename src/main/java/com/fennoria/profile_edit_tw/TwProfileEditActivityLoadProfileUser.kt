/*
 * Fetches the default account's own user profile by calling v1 verifyCredentials inside the
 * network coroutine context.
 */
package com.fennoria.profile_edit_tw

import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.core_tw.util.v1
import com.fennoria.domain.AccountId
import com.fennoria.shared_core.util.CoroutineUtil
import twitter4j.User

internal suspend fun TwProfileEditActivity.loadProfileUser(): User? {
    return CoroutineUtil.withNetworkContext {
        val twitter = Twitter4JUtil.getTwitterInstance(AccountId.DEFAULT)
        // The request goes through the logging API gate under a label, and the result it gives
        // back is returned and may be null.
        TPTwitterAPIGate(logger).call("v1.verifyCredentials") { twitter.v1.verifyCredentials() }
    }
}
