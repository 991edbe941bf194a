package com.fennoria.core.util

import com.fennoria.domain.EditionType
import com.fennoria.domain.TapExAction

/**
 * Which tap actions an edition offers (no file held it; written from its callers: the timeline's
 * tap dispatcher skips an action the edition lacks, the tap settings list hides it). Posting
 * actions need the edition's publishing feature, the emoji reaction needs its Fediverse support.
 */
object TapExUtil {

    fun isAvailable(action: TapExAction, edition: EditionType): Boolean {
        return when (action) {
            TapExAction.REPLY, TapExAction.RETWEET, TapExAction.UNOFFICIAL_RT -> edition.hasPublishFeature
            TapExAction.ADD_EMOJI_REACTION -> edition.hasFediverseSupport
            else -> true
        }
    }
}
