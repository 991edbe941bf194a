/*
 * Runs loadProfileUserGate inside CoroutineUtil.withNetworkContext and returns the User it yields.
 */
package com.fennoria.profile_edit_tw

import com.fennoria.shared_core.util.CoroutineUtil
import twitter4j.User

suspend fun loadProfileUser(activity: ProfileEditActivity): User {
    return CoroutineUtil.withNetworkContext {
        loadProfileUserGate(activity)
    }
}
