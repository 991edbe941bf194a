/*
 * A text span that draws its characters over a rounded rectangle, either filled or outlined. The
 * rectangle covers the bottom heightRatio of the line and is moved up by shiftRatio of the font
 * height. The reported width adds a margin of 4dp on each side, and draw uses the same width so
 * that the text sits inside the rectangle.
 */
package com.fennoria.shared_core.ui

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan

import kotlin.math.roundToInt

class RoundedBackgroundSpan(
    resources: Resources,
    private val backgroundColor: Int,
    private val textColor: Int,
    private val heightRatio: Float,
    private val shiftRatio: Float,
    private val strokeMode: Boolean,
) : ReplacementSpan() {
    private val density = resources.displayMetrics.density
    /**
     * For example, at density 2 each margin is 8px, which adds 16px to the span width.
     */
    private val leftMarginPx = (CORNER_RADIUS_DP * density).toInt()
    private val rightMarginPx = (CORNER_RADIUS_DP * density).toInt()

    private fun measureText(paint: Paint, text: CharSequence, start: Int, end: Int): Float {
        return paint.measureText(text, start, end) + leftMarginPx + rightMarginPx
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        // For example, a font height of 40 with a shiftRatio of 0.1 gives -4, which moves the
        // background and the text up by 4px.
        val shiftPx = -(paint.descent() - paint.ascent()) * shiftRatio
        val rect = RectF(
            x,
            top + (bottom - top) * (1 - heightRatio) + shiftPx,
            x + measureText(paint, text, start, end),
            bottom + shiftPx
        )
        paint.color = backgroundColor
        // The paint is shared with the surrounding text, so its style and stroke width are saved
        // here and restored after the rectangle is drawn.
        val originalPaintStyle = paint.style
        val originalStrokeWidth = paint.strokeWidth
        if (strokeMode) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1f
        }
        canvas.drawRoundRect(rect, CORNER_RADIUS_DP * density, CORNER_RADIUS_DP * density, paint)

        paint.style = originalPaintStyle
        paint.strokeWidth = originalStrokeWidth
        paint.color = textColor

        // The text starts after the left margin and gets the same vertical shift as the
        // background.
        canvas.drawText(text, start, end, x + leftMarginPx, y + shiftPx, paint)
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence?,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
        // The width is rounded here but not in measureText, so the two can differ by less than one
        // pixel.
        return (paint.measureText(text, start, end).roundToInt() + leftMarginPx + rightMarginPx)
    }

    companion object {
        private const val CORNER_RADIUS_DP = 4f
    }
}
