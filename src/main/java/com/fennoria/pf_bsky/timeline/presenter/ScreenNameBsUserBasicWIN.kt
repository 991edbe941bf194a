/*
 * Pairs a Bluesky user with its screen-name value and DID, both derived from that user by the
 * secondary constructor.
 */
package com.fennoria.pf_bsky.timeline.presenter

import com.fennoria.core_bsky.getScreenNameWIN
import com.fennoria.domain.ScreenNameWIN
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic

data class ScreenNameBsUserBasicWIN(val screenNameWIN: ScreenNameWIN, val userId: String, val user: ActorDefsProfileViewBasic) {
    constructor(user: ActorDefsProfileViewBasic) : this(user.getScreenNameWIN(), user.did, user)
}
