/*
 * Pairs a screen name with its instance name and also holds the user id and, when known, the full
 * Account. Each secondary constructor takes the instance name from its source, an Account or a
 * Mention, and falls back to the main account's instance name when that read yields null.
 */
package com.fennoria.pf_fediverse.mst_timeline

import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain_fediverse.getInstanceName
import com.fennoria.domain_fediverse.getScreenName
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Mention

// WIN : WithInstanceName
data class ScreenNameMstUserWIN(
    val screenNameWIN: ScreenNameWIN,
    val userId: String,
    val user: Account?
) {
    /**
     * userId is copied from user.id, so values built here always have userId equal to user.id.
     */
    constructor(user: Account, mainAccountInstanceName: InstanceName) : this(
        ScreenNameWIN(
            screenName = ScreenName(user.getScreenName()),
            instanceName = user.getInstanceName() ?: mainAccountInstanceName
        ),
        userId = user.id,
        user = user
    )

    /**
     * Mentions carry no Account, so user is null.
     */
    constructor(mention: Mention, mainAccountInstanceName: InstanceName) : this(
        ScreenNameWIN(
            screenName = ScreenName(mention.username),
            instanceName = mention.getInstanceName() ?: mainAccountInstanceName,
        ),
        userId = mention.id,
        user = null
    )
}
