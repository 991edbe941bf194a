/*
 * Decides whether a tap or long tap on a timeline row hit its left or right edge zone. If it did,
 * the action stored in shared preferences for that zone and tap kind goes to the caller's
 * dispatcher, whose result is returned. Taps elsewhere, and a null view, return false.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

import android.view.View
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.TapExAction
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.R

class TimelineTapExDetector(private val f: PagerFragmentImpl) {
    private val logger = f.logger

    fun doTapEx(view: View?, longTap: Boolean, actionDispatcher: (TapExAction) -> Boolean): Boolean {
        if (view == null) {
            return false
        }
        val viewLeft = view.left.toFloat()
        val viewRight = (view.left + view.width).toFloat()
        val thumbImage = view.findViewById<View>(R.id.thumb_image)
        // When the row has a thumbnail, the left zone starts at the thumbnail's right edge, so
        // taps on the thumbnail fall in neither zone.
        val viewCenterLeft = if (thumbImage != null) {
            thumbImage.left + thumbImage.width.toFloat()
        } else {
            viewLeft
        }
        // Each zone is a quarter of the width after that start. For example, a start of 100 and a
        // right of 500 give 100, so left is 100 to 200 and right is 400 to 500.
        val pixels = (viewRight - viewCenterLeft) / 4.0f

        val lastTouchX = f.mLastRecyclerViewTouchX
        if (viewCenterLeft <= lastTouchX && lastTouchX <= viewCenterLeft + pixels) {
            // 左サイドをタップした
            logger.d("TL tap ex: LEFT AREA")

            // 左サイド用の設定を反映
            val key = if (longTap) "TapExActionLeftLong" else "TapExActionLeft"
            val defaultValue = TapExAction.NONE.rawValue
            val actionLeft = PrefUtil.sharedPreferences.getInt(key, defaultValue)

            return actionDispatcher(TapExAction.fromInt(actionLeft))
        } else if (viewRight - pixels <= lastTouchX && lastTouchX <= viewRight) {
            // 右サイドをタップした
            logger.d("TL tap ex: RIGHT AREA")

            // 右サイド用の設定を反映
            val key = if (longTap) "TapExActionRightLong" else "TapExActionRight"
            val defaultValue = TapExAction.NONE.rawValue
            val actionRight = PrefUtil.sharedPreferences.getInt(key, defaultValue)

            return actionDispatcher(TapExAction.fromInt(actionRight))
        }
        return false
    }
}
