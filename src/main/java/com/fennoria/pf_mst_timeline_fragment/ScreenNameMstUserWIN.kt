/*
 * Pairs a ScreenNameWIN with a user id and can be built from either a full Account or a Mention.
 * When either source has no instance name, the main account's instance is used. Only the Account
 * form keeps the user object; the Mention form stores null and turns the mention id into a string.
 */
package com.fennoria.pf_mst_timeline_fragment

import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain_fediverse.instanceName
import com.fennoria.domain_fediverse.screenName
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Mention

data class ScreenNameMstUserWIN(
    val screenNameWIN: ScreenNameWIN,
    val userId: String,
    val user: Account?,
) {
    constructor(
        user: Account,
        mainAccountInstanceName: InstanceName
    ) : this(
        ScreenNameWIN(ScreenName(user.screenName), user.instanceName ?: mainAccountInstanceName),
        user.id,
        user
    )
    constructor(
        mention: Mention,
        mainAccountInstanceName: InstanceName
    ) : this(
        ScreenNameWIN(ScreenName(mention.username), mention.instanceName ?: mainAccountInstanceName),
        mention.id.toString(),
        null
    )
}
