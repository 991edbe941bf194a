/*
 * Draws an iconic font glyph and then a diagonal slash over it, in the direction chosen by
 * slashStyle. The slash color follows the icon color, and ratio sets how far in from the corners
 * the slash ends.
 */
package com.fennoria.shared_core.ui

import com.atermenji.android.iconicdroid.IconicFontDrawable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint

class SlashedIconicFontDrawable(context: Context, private val slashStyle: SlashStyle) : IconicFontDrawable(context) {
    enum class SlashStyle {
        RightTopToLeftBottom,
        LeftTopToRightBottom,
    }
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 6f
    }
    /**
     * Both ends of the slash sit 1-ratio of the size in from the edges. At 0.85 on a 100px square,
     * the slash runs between (85,15) and (15,85). ratio is read on every draw.
     */
    var ratio = 0.85f
    override fun draw(canvas: Canvas) {
        // The icon is drawn first so that the slash lies on top of it.
        super.draw(canvas)
        val w = bounds.width().toFloat()
        val h = bounds.height().toFloat()
        when (slashStyle) {
            SlashStyle.RightTopToLeftBottom -> {
                canvas.drawLine(w * ratio, h * (1 - ratio), w * (1 - ratio), h * ratio, paint)
            }
            SlashStyle.LeftTopToRightBottom -> {
                canvas.drawLine(w * (1 - ratio), h * (1 - ratio), w * ratio, h * ratio, paint)
            }
        }
    }

    override fun setIconColor(color: Int) {
        // 線の色をアイコンの色と同期させる
        paint.color = color
        super.setIconColor(color)
    }
}
