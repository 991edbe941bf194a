/*
 * Draws text inside a rounded box with a fill and a border, with an optional image span before the
 * text. getSize reserves the text width, plus a 6dp margin on each side, plus the image width.
 * draw paints a box of that same width, then the text shifted right past the left margin and the
 * image, then the image just after the left margin.
 */
package com.fennoria.pf_mky_profile_fragment.util

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ImageSpan
import android.text.style.ReplacementSpan

class ImageAndTextBorderedSpan(
    resources: Resources,
    private val borderColor: Int,
    private val backgroundColor: Int,
    private val imageSpan: ImageSpan?,
) : ReplacementSpan() {
    companion object {
        private const val CORNER_RADIUS_DP = 8F
    }
    private val density = resources.displayMetrics.density
    private val leftMarginPx  = (density * 6).toInt()
    private val rightMarginPx = (density * 6).toInt()

    override fun draw(
        canvas: Canvas, text: CharSequence, start: Int, end: Int,
        x: Float, top: Int, y: Int, bottom: Int, paint: Paint
    ) {
        val textWidth = paint.measureText(text, start, end)
        val oldStyle = paint.style
        val oldColor = paint.color

        // The width comes from the drawable's bounds, so a drawable whose bounds were never set
        // adds 0.
        val imageWidth = imageSpan?.drawable?.bounds?.width() ?: 0

        // The box spans the full line from top to bottom. For example, at density 2 with 100px of
        // text and a 40px image it is 100+40+12+12 = 164px wide, which matches getSize.
        val rect = RectF(x, top.toFloat(), textWidth + imageWidth + x + leftMarginPx + rightMarginPx, bottom.toFloat())
        val cornerRadius = CORNER_RADIUS_DP * density
        paint.style = Paint.Style.FILL
        paint.color = backgroundColor
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)

        paint.style = Paint.Style.STROKE
        paint.color = borderColor
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)

        // Style and color are restored before the text is drawn, so the text uses the caller's
        // paint and not the border color.
        paint.style = oldStyle
        paint.color = oldColor
        canvas.drawText(text, start, end, leftMarginPx + x + imageWidth, y.toFloat(), paint)

        // 元々設定されていた ImageSpan の draw() を呼び出す
        imageSpan?.draw(canvas, text, start, end, x + leftMarginPx, top, y, bottom, paint)
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
        // The width is cut down to an Int, and fm is left unchanged, so this span does not change
        // the line metrics.
        var textWidth = paint.measureText(text, start, end).toInt()

        // 画像がある場合は、画像の横幅を足し算する
        textWidth += leftMarginPx + rightMarginPx
        imageSpan?.let {
            textWidth += it.drawable.bounds.width()
        }

        return textWidth
    }
}
