/*
 * Wraps a drawable and, once setAnimationDrawable is called, draws the animation drawable instead;
 * alpha, color filter and opacity still apply only to the wrapped drawable.
 */
package com.fennoria.core.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable

class MyDrawableWrapper(drawable: Drawable?) : Drawable() {
    var drawable = drawable
    private var animationDrawable: Drawable? = null

    override fun draw(canvas: Canvas) {
        val d = animationDrawable ?: drawable ?: return
        d.draw(canvas)
    }

    val animationDrawableAvailable: Boolean
        get() = animationDrawable != null

    override fun getOpacity(): Int {
        return drawable?.opacity ?: 0
    }

    override fun setAlpha(alpha: Int) {
        drawable?.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        drawable?.colorFilter = colorFilter
    }

    fun setAnimationDrawable(drawable: Drawable) {
        animationDrawable = drawable
        val size = bounds
        // Bounds are taken at call time as 90% of this wrapper's size, e.g. 100x60 gives 0,0 to
        // 90,54.
        animationDrawable?.setBounds(0, 0, (size.width() * 0.9f).toInt(), (size.height() * 0.9f).toInt())
    }
}
