/*
 * Draws a text range over a rounded-rectangle background, padded 4dp on each side, in its own text
 * and background colors. getSize reserves that padded width, and draw fills the rectangle and then
 * the text at the same shift.
 */
package com.fennoria.main.ui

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
    private val shiftRatio: Float
) : ReplacementSpan() {
    private val density: Float = resources.displayMetrics.density
    private val leftSpace = (4 /*dp*/ * density).toInt()
    private val rightSpace = (4 /*dp*/ * density).toInt()

    companion object {
        private const val CORNER_RADIUS_DP = 4.0f
    }

    private fun measureText(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int
    ): Float {
        return paint.measureText(text, start, end) + leftSpace + rightSpace
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fontMetricsInt: Paint.FontMetricsInt?): Int {
        // Reserves the rounded text width plus both paddings, so the background drawn in draw fits
        // the space layout gave it.
        return paint.measureText(text, start, end).roundToInt() + leftSpace + rightSpace
    }

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        // The negated font height means a positive shiftRatio moves things up: with a height of
        // 40px and a ratio of 0.1, both the rectangle and the text are drawn 4px higher.
        val shift = -(paint.descent() - paint.ascent()) * shiftRatio
        // The top edge leaves heightRatio of the line covered from the bottom: with top 0, bottom
        // 60 and a ratio of 0.5, the rectangle starts at 30 plus shift.
        val rect = RectF(
            x,
            top + (bottom - top) * (1.0f - heightRatio) + shift,
            x + measureText(paint, text, start, end),
            bottom + shift
        )
        paint.color = backgroundColor
        canvas.drawRoundRect(rect, CORNER_RADIUS_DP * density, CORNER_RADIUS_DP * density, paint)
        // The paint is left set to textColor after drawing.
        paint.color = textColor
        canvas.drawText(text, start, end, x + leftSpace, y + shift, paint)
    }
}
