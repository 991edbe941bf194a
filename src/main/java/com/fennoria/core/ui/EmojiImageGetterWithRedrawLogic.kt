/*
 * Emoji image getter that runs a caller-supplied redraw lambda after each load, whatever the
 * result. Exceptions from the lambda are logged and kept from leaving onAfterLoaded.
 */
package com.fennoria.core.ui

import android.graphics.drawable.Drawable
import androidx.fragment.app.FragmentActivity
import jp.quasatro.util.MyLog

class EmojiImageGetterWithRedrawLogic(
    activity: FragmentActivity,
    private val redrawLogic: () -> Unit
) : EmojiImageGetterBase(activity) {

    override fun onAfterLoaded(loaded: Boolean, needsRelayout: Boolean) {
        MyLog.dd("result: $loaded")
        try {
            redrawLogic()
        } catch (e: Exception) {
            jp.quasatro.util.MyLog.ee(e)
        }
    }

    override fun onAnimationDrawableCreated(drawable: Drawable) {
        // Nothing to do
    }
}
