/*
 * Pairs a Twitter user's screen name and id with an optional full User; the secondary constructor
 * fills all three from a User.
 */
package com.fennoria.core.presenter

import com.fennoria.domain.ScreenName
import twitter4j.User

class ScreenNameTwUser(
        val screenName: ScreenName,
        val userId: Long,
        val user: User?
) {
    constructor(user: User) : this(ScreenName(user.screenName), user.id, user)
}
