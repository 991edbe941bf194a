/*
 * Checks one flag on every touch. When it is false the pager neither intercepts nor consumes
 * events, so they go to the child views and back up to any parent.
 */
package com.fennoria.common.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * スワイプによるページ切替を止められる ViewPager。止めている間はタッチをページ内の View に任せる。
 */
class MyViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    /**
     * Can be toggled at any time; the next touch event sees the new value.
     */
    var isSwipeEnabled = true

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!isSwipeEnabled) {
            return false
        }
        return super.onInterceptTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!isSwipeEnabled) {
            return false
        }
        return super.onTouchEvent(ev)
    }
}
