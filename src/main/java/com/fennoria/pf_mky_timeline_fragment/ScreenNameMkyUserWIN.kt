/*
 * Pairs a Misskey user with a screen name qualified by instance and with the user's id. The
 * secondary constructor derives all three from one User.
 */
package com.fennoria.pf_mky_timeline_fragment

import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain_fediverse.getInstanceName
import com.fennoria.domain_fediverse.getScreenName
import misskey4j.entity.User

data class ScreenNameMkyUserWIN(
    val screenNameWIN: ScreenNameWIN,
    val userId: String,
    val user: User?,
) {
    constructor(user: User, mainAccountInstanceName: InstanceName) : this(
        screenNameWIN = ScreenNameWIN(
            screenName = ScreenName(user.screenName),
            instanceName = user.instanceName ?: mainAccountInstanceName,
        ),
        userId = user.id,
        user = user,
    )
}
