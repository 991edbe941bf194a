/*
 * Draws a fixed text in bold gray, centered in the bounds, with the text size recomputed from the
 * smaller side on every draw.
 */
package com.fennoria.shared_core.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class TextDrawable(private val text: String) : Drawable() {
    private val paint = Paint()

    init {
        paint.color = Color.GRAY
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = 12f
        paint.isAntiAlias = true
        paint.isFakeBoldText = true
        paint.style = Paint.Style.FILL
    }

    override fun draw(canvas: Canvas) {
        val bounds = getBounds()
        val paint = paint
        val width = bounds.width()
        val height = bounds.height()
        val minWidthHeight = width.coerceAtMost(height)
        val maxWidthHeight = minWidthHeight / 2
        // For 40x60 bounds the smaller side is 40, half is 20, and the size becomes 26.
        val textSize = maxWidthHeight * 1.3f
        // Set before ascent and descent are read below, since they scale with it; subtracting half
        // their sum (ascent is negative) lowers the baseline so the glyphs center vertically.
        paint.textSize = textSize

        // 中央に描画する
        canvas.drawText(
            text,
            (width / 2).toFloat(),
            height / 2 - (paint.descent() + paint.ascent()) / 2,
            paint
        )
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(cf: ColorFilter?) {
        paint.colorFilter = cf
    }
}
