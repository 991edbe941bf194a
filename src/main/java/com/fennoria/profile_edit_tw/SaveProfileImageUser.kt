/*
 * Uploads the image at the given temporary path as the default account's profile picture through
 * the v1 API, inside the network context, and returns the User the call yields.
 */
package com.fennoria.profile_edit_tw

import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.core_tw.util.v1
import com.fennoria.domain.AccountId
import com.fennoria.shared_core.util.CoroutineUtil
import twitter4j.User
import java.io.File

internal suspend fun TwProfileEditActivity.saveProfileImageUser(tempImagePath: String): User =
    CoroutineUtil.withNetworkContext {
        val twitter = Twitter4JUtil.getTwitterInstance(AccountId.DEFAULT)
        val file = File(tempImagePath)
        return@withNetworkContext TPTwitterAPIGate(logger).call("v1.updateProfileImage") {
            twitter.v1.updateProfileImage(file)
        }
    }
