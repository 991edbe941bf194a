/*
 * Fills its whole bounds with one color. The red, green and blue come from the constructor color,
 * and the alpha is taken from the paint at draw time.
 */
package com.fennoria.shared_core.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class PollsBarDrawable(private val color: Int) : Drawable() {
    private val paint: Paint = Paint()
    init {
        // The color's own alpha becomes the initial paint alpha, so a color of 0x80FF0000 draws at
        // alpha 128 until setAlpha replaces it.
        paint.color = color
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = 12f
        paint.isAntiAlias = true
        paint.isFakeBoldText = true
        paint.style = Paint.Style.FILL
    }

    override fun draw(canvas: Canvas) {
        val height = bounds.height()
        val width = bounds.width()
        // The color is set on each draw, keeping the alpha currently held by the paint.
        paint.color = Color.argb(paint.alpha, Color.red(color), Color.green(color), Color.blue(color))
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
