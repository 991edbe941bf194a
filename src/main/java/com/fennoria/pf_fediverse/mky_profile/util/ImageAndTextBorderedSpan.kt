/*
 * Draws a run of text inside a filled, outlined rounded box, with an optional image from the
 * wrapped ImageSpan placed before the text. getSize reserves the text width plus the image's
 * bounds width plus both margins, and draw builds its box from the same sum, so the box fills the
 * space the layout gave it.
 */
package com.fennoria.pf_fediverse.mky_profile.util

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
        /**
         * Scaled by density when drawing, e.g. density 3 gives a 24px radius.
         */
        private const val CORNER_RADIUS_DP = 8f
    }

    private val density = resources.displayMetrics.density
    /**
     * 6dp each side, e.g. density 2 gives 12px left and 12px right.
     */
    private val leftMarginPx = (6f * density).toInt()
    private val rightMarginPx = (6f * density).toInt()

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
        val textWidth = paint.measureText(text, start, end)

        // 周囲の線のスタイル、色を保存する
        val prevStyle = paint.style
        // The caller's Paint is reused to draw the text below, so its style and colour are saved
        // here and restored after the box; otherwise the text would take the border colour and
        // stroke style.
        val prevColor = paint.color

        // 背景を角丸四角形で全体塗りつぶし
        val imageWidth = imageSpan?.drawable?.bounds?.width() ?: 0
        // Right edge matches getSize: x=10, text 50, image 20, margins 12+12 gives 104.
        val rectF = RectF(x, top.toFloat(), textWidth + imageWidth + x + leftMarginPx + rightMarginPx, bottom.toFloat())
        val radiusPx: Float = CORNER_RADIUS_DP * density
        paint.style = Paint.Style.FILL
        paint.color = backgroundColor
        canvas.drawRoundRect(rectF, radiusPx, radiusPx, paint)

        // 周囲を線で囲む
        paint.style = Paint.Style.STROKE
        paint.color = borderColor
        // The same rectangle is stroked over the fill, using the incoming paint's stroke width.
        canvas.drawRoundRect(rectF, radiusPx, radiusPx, paint)

        // 描画スタイル、色を元に戻す
        paint.style = prevStyle
        paint.color = prevColor

        // テキストを描画
        canvas.drawText(text, start, end, leftMarginPx + x + imageWidth, y.toFloat(), paint)

        // 画像を描画
        imageSpan?.draw(canvas, text, start, end, leftMarginPx + x, top, y, bottom, paint)
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int,
        fontMetrics: Paint.FontMetricsInt?
    ): Int {
        var imageWidth = 0
        imageSpan?.let {
            // Uses the drawable's current bounds, so a drawable whose bounds are still empty adds
            // no width.
            imageWidth += imageSpan.drawable.bounds.width()
        }
        // Example: text 50.7px becomes 50, plus image 20 and margins 24, gives 94.
        return paint.measureText(text, start, end).toInt() + imageWidth + leftMarginPx + rightMarginPx
    }
}
