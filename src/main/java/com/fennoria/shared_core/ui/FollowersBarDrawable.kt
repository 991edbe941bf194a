/*
 * Draws a stepped bar anchored at the top-left corner of the bounds by painting up to four
 * overlapping filled rectangles in one color. The number of steps depends on which fifth of the
 * range widthRate falls in, and each step is narrower but taller than the one after it. Heights
 * are capped by both heightPx and the bounds height. The alpha given through setAlpha is kept in
 * drawAlpha and multiplied into the color's own alpha on every draw.
 */
package com.fennoria.shared_core.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

class FollowersBarDrawable(private val color: Int, private val heightPx: Int, private val widthRate: Float) : Drawable() {
    private val paint: Paint = Paint()
    private var drawAlpha: Int = 255

    init {
        paint.color = Color.GRAY
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = 12f
        paint.isAntiAlias = true
        paint.isFakeBoldText = true
        paint.style = Paint.Style.FILL
    }

    /**
     * Each rectangle starts at (0,0), is bounds.width*rateX wide and min(bounds.height,
     * heightPx*rateY) tall. For example, with bounds 100x30, heightPx 20 and widthRate 0.7, the
     * three rectangles are 40x20, 60x12 and 70x6, which together form a staircase that descends to
     * the right.
     */
    private fun drawBar(canvas: Canvas, bounds: Rect, rateX: Float, rateY: Float) {
        canvas.drawRect(0f, 0f, bounds.width() * rateX, minOf(bounds.height().toFloat(), heightPx * rateY), paint)
    }

    override fun draw(canvas: Canvas) {
        // The color is set again on every draw because this call also replaces the paint alpha, so
        // the next line has to run after it.
        paint.color = color
        // For example, a color alpha of 128 with drawAlpha 128 gives 128*128/255 = 64.
        paint.alpha = Color.alpha(color) * drawAlpha / 255
        val bounds = bounds
        // A widthRate at or above 1 gives one full-height bar of width bounds.width*widthRate.
        if (widthRate >= 1f) {
            drawBar(canvas, bounds, widthRate, 1f)
        } else if (widthRate > 0.8f) {
            drawBar(canvas, bounds, 0.4f, 1f)
            drawBar(canvas, bounds, 0.6f, 0.6f)
            drawBar(canvas, bounds, 0.8f, 0.4f)
            drawBar(canvas, bounds, widthRate, 0.3f)
        } else if (widthRate > 0.6f) {
            drawBar(canvas, bounds, 0.4f, 1f)
            drawBar(canvas, bounds, 0.6f, 0.6f)
            drawBar(canvas, bounds, widthRate, 0.3f)
        } else if (widthRate > 0.4f) {
            drawBar(canvas, bounds, 0.2f, 1f)
            drawBar(canvas, bounds, 0.4f, 0.5f)
            drawBar(canvas, bounds, widthRate, 0.3f)
        } else if (widthRate > 0.2f) {
            drawBar(canvas, bounds, 0.2f, 1f)
            drawBar(canvas, bounds, widthRate, 0.5f)
        } else {
            drawBar(canvas, bounds, widthRate, 0.5f)
        }
    }

    /**
     * draw overwrites paint.alpha, so the value only takes lasting effect through drawAlpha on the
     * next draw.
     */
    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        drawAlpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
