/*
 * Splits a timeline row's width into zones and decides which configured action a tap in a side
 * zone should trigger. x is treated as a fraction of the width: below 0.25 is the left zone, above
 * 0.75 is the right zone, and everything between is the center, which runs nothing. The action id
 * is read from shared preferences under a key chosen by side and by tap length, defaulting to
 * NONE. It is then passed to the caller's dispatcher, whose result is returned.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.TapExAction
import jp.quasatro.util.MyLogger

class BlueskyTapDetector(
    private val logger: MyLogger,
) {
    fun doTapEx(x: Float, isLongTap: Boolean, actionDispatcher: (TapExAction) -> Boolean): Boolean {
        if (x < 0f) {
            logger.dd { "TL tap ex: OVER LEFT AREA ($x)" }
            return false
        } else if (x < 1f * 1 / 4) {
            logger.dd { "TL tap ex: LEFT AREA ($x)" }
            val actionIdInt = PrefUtil.getSharedPreferences().getInt(
                if (isLongTap) "TapExActionLeftLong" else "TapExActionLeft",
                TapExAction.NONE.rawValue
            )
            val actionId = TapExAction.fromInt(actionIdInt)
            return actionDispatcher(actionId)
        } else if (x > 3f * 1 / 4) {
            logger.dd { "TL tap ex: RIGHT AREA ($x)" }
            val actionIdInt = PrefUtil.getSharedPreferences().getInt(
                if (isLongTap) "TapExActionRightLong" else "TapExActionRight",
                TapExAction.NONE.rawValue
            )
            val actionId = TapExAction.fromInt(actionIdInt)
            return actionDispatcher(actionId)
        } else {
            logger.dd { "TL tap ex: CENTER AREA ($x)" }
            return false
        }
    }
}
