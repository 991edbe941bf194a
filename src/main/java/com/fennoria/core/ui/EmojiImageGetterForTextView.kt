/*
 * Emoji image getter that redraws a single TextView once a load finishes, and relays it out only
 * when asked to.
 */
package com.fennoria.core.ui

import android.graphics.drawable.Drawable
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import jp.quasatro.util.MyLog
import java.lang.ref.WeakReference

class EmojiImageGetterForTextView(
    activity: FragmentActivity
) : EmojiImageGetterBase(activity) {

    /**
     * setTargetTextView must run before onAfterLoaded, because reading this lateinit field while
     * it is unset throws.
     */
    private lateinit var targetTextViewRef: WeakReference<TextView>

    override fun onAfterLoaded(loaded: Boolean, needsRelayout: Boolean) {
        val textView = targetTextViewRef.get()
        if (textView == null) {
            MyLog.ww("textView is null")
            return
        }
        MyLog.dd("result: $loaded")
        // The TextView is redrawn even when loaded is false.
        textView.invalidate()
        if (needsRelayout) {
            textView.requestLayout()
        }
    }

    override fun onAnimationDrawableCreated(drawable: Drawable) {
        // Nothing to do
    }

    fun setTargetTextView(textView: TextView) {
        targetTextViewRef = WeakReference(textView)
    }
}
