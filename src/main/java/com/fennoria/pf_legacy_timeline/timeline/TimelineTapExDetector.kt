/*
 * Maps a tap or long press on a timeline row to a configured edge action. If the last recorded
 * touch x falls in the left or right quarter of the row, the action stored in preferences for that
 * side and press type goes to doAction, whose result is returned.
 */
package com.fennoria.pf_legacy_timeline.timeline

import android.content.SharedPreferences
import android.view.View
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.TapExAction
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_legacy_timeline.R
import jp.quasatro.util.MyLogger

class TimelineTapExDetector(private val fragment: PagerFragmentImpl) {
    private val logger: MyLogger = fragment.logger

    fun doTapEx(view: View?, isLongPressed: Boolean, doAction: (TapExAction) -> Boolean): Boolean {
        view ?: return false

        var mediaViewLeft = view.left.toFloat()
        val mediaViewRight = (view.left + view.width).toFloat()
        val thumbImageView = view.findViewById<View>(R.id.thumb_image)
        if (thumbImageView != null) {
            // With a thumbnail present, the left zone starts at the thumbnail's right edge instead
            // of the row's left edge.
            mediaViewLeft = (thumbImageView.left + thumbImageView.width).toFloat()
        }

        // Example: left 100 and right 500 give 100-wide zones [100,200] and [400,500]; the left
        // zone is checked first.
        val areaWidth = (mediaViewRight - mediaViewLeft) * 0.25f
        val x = fragment.mLastRecyclerViewTouchX
        if (mediaViewLeft <= x && x <= mediaViewLeft + areaWidth) {
            logger.d("TL tap ex: LEFT AREA")
            val prefs: SharedPreferences = PrefUtil.getSharedPreferences()
            return doAction(TapExAction.fromInt(prefs.getInt(if(isLongPressed) "TapExActionLeftLong" else "TapExActionLeft", TapExAction.NONE.rawValue)))
        } else if (mediaViewRight - areaWidth <= x && x <= mediaViewRight) {
            logger.d("TL tap ex: RIGHT AREA")
            val prefs: SharedPreferences = PrefUtil.getSharedPreferences()
            return doAction(TapExAction.fromInt(prefs.getInt(if(isLongPressed) "TapExActionRightLong" else "TapExActionRight", TapExAction.NONE.rawValue)))
        }
        return false
    }
}
