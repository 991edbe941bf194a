/*
 * A ViewPager whose swiping can be switched off. Paging starts enabled. While it is disabled, both
 * touch interception and touch handling return false without reaching ViewPager, so the pager
 * neither steals nor consumes touches.
 */
package com.fennoria.custom_emoji_picker

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class CustomEmojiPickerViewPager : ViewPager {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var isEnable = true

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (isEnable) {
            super.onInterceptTouchEvent(event)
        } else false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (isEnable) {
            super.onTouchEvent(event)
        } else false
    }

    fun setPagingEnabled(isEnable: Boolean) {
        this.isEnable = isEnable
    }
}
