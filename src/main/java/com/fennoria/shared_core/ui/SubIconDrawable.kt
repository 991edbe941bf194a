/*
 * Draws a main drawable with a smaller sub drawable scaled into its bottom-right corner,
 * optionally framed by a gray rounded outline over an optional filled background. The init block
 * copies the main drawable's bounds, and setBounds records each new width and height as the
 * intrinsic size. draw shrinks the canvas rather than the sub drawable.
 */
package com.fennoria.shared_core.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class SubIconDrawable(
    private val mainDrawable: Drawable,
    private val subDrawable: Drawable,
    private val subDrawableSizeRate: Float = 0.45f,
    private val showSubDrawableBorder: Boolean = true,
    private val subDrawableBackgroundColor: Int = 0,
) : Drawable() {
    private val paint = Paint()
    private var mIntrinsicWidth = -1
    private var mIntrinsicHeight = -1

    init {
        paint.color = Color.GRAY
        paint.style = Paint.Style.STROKE
        bounds = mainDrawable.bounds
    }

    override fun draw(canvas: Canvas) {
        mainDrawable.draw(canvas)
        val bounds = getBounds()
        val width = bounds.width()
        val height = bounds.height()
        // 右下
        canvas.save()
        // With rate 0.45 and 100x100 bounds, the origin moves to (55,55) and the scale shrinks a
        // 100-wide drawing to 45, so it ends exactly at the corner.
        canvas.translate(width * (1 - subDrawableSizeRate), height * (1 - subDrawableSizeRate))
        canvas.scale(subDrawableSizeRate, subDrawableSizeRate)
        if (showSubDrawableBorder) {
            // Radii come from the unscaled size, so after scaling they stay at 20% of the badge.
            val rx = width * 0.2f
            val ry = height * 0.2f
            if (subDrawableBackgroundColor != Color.TRANSPARENT) {
                // The saved style and color are restored because the same paint draws the stroke
                // border next.
                val beforeStyle = paint.style
                val beforeColor = paint.color
                paint.style = Paint.Style.FILL
                paint.color = subDrawableBackgroundColor
                canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), rx, ry, paint)
                paint.style = beforeStyle
                paint.color = beforeColor
            }
            canvas.drawRoundRect(
                0f, 0f,
                width.toFloat(),
                height.toFloat(), rx, ry, paint
            )
        }
        // The sub drawable draws at its own bounds in the scaled space, so it fills the badge only
        // when those bounds span the full width and height.
        subDrawable.draw(canvas)
        canvas.restore()
    }

    override fun getIntrinsicHeight(): Int {
        return mIntrinsicHeight
    }

    override fun getIntrinsicWidth(): Int {
        return mIntrinsicWidth
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun setAlpha(alpha: Int) {
        // Alpha and the color filter reach only the border paint, not either drawable.
        paint.alpha = alpha
    }

    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        super.setBounds(left, top, right, bottom)
        // Intrinsic size follows the bounds, staying -1 until bounds are first set.
        mIntrinsicWidth = right - left
        mIntrinsicHeight = bottom - top
    }

    override fun setColorFilter(cf: ColorFilter?) {
        paint.colorFilter = cf
    }
}
