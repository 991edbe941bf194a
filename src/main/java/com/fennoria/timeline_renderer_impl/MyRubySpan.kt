/*
 * Draws a run of base text with a smaller ruby annotation above it, as an Android ReplacementSpan.
 * getSize measures the base text and the ruby, the ruby at 0.7 of the paint size. It stores both
 * widths in fields, reports the wider one as the span width, and enlarges the font metrics so
 * there is room above the text. draw reads those fields, so getSize must have run for the same run
 * first. When the ruby is wider, draw spreads the base text with letter spacing; when the ruby is
 * narrower, draw centers it over the text.
 */
package com.fennoria.timeline_renderer_impl

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan

class MyRubySpan(private val ruby: String) : ReplacementSpan() {
    companion object {
        private const val FONT_SIZE_SCALE = 0.7f
    }

    /**
     * Written by measureRun and read by draw, so they only describe the run that was measured
     * last.
     */
    private var textWidth = 0f
    private var rubyWidth = 0f

    private fun measureRun(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int
    ): Float {
        // 本文の横幅を測る
        textWidth = paint.measureText(text, start, end)

        val oldSize = paint.textSize
        paint.textSize = oldSize * FONT_SIZE_SCALE
        rubyWidth = paint.measureText(ruby)
        paint.textSize = oldSize

        // The span is as wide as the wider of the two texts, so neither one overflows its slot.
        return textWidth.coerceAtLeast(rubyWidth)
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
        // An empty run draws nothing, matching getSize, which reports zero width for it.
        if (start >= end) {
            return
        }

        // 本文をより大きい文字間隔で描画させるようにする
        val oldSpacing = paint.letterSpacing
        var textOffsetX = 0f
        if (textWidth < rubyWidth) {
            // letterSpacing is in ems, so this value is tried first and then scaled down until the
            // text fits. Example: text 20px and ruby 30px give 0.5. If that measures 34px and 0.45
            // measures 29px, the second try wins and the text starts (30−29)/2 = 0.5px in. At
            // scale 0 the width equals textWidth, which always fits.
            val newSpacing = (rubyWidth - textWidth) / textWidth
            for (tryScale in listOf(
                1.0f,
                0.9f,
                0.8f,
                0.7f,
                0.6f,
                0.5f,
                0.4f,
                0.3f,
                0.2f,
                0.1f,
                0.0f,
            )) {
                paint.letterSpacing = newSpacing * tryScale
                val trialTextWidth = paint.measureText(text, start, end)
                if (trialTextWidth <= rubyWidth) {
                    textOffsetX = (rubyWidth - trialTextWidth) / 2 // ルビが本文より長い場合には本文をルビの横幅の中央に寄せる
                    break
                }
            }
        }

        canvas.drawText(text, start, end, x + textOffsetX, y.toFloat(), paint)
        // The paint is shared with the rest of the line, so its letter spacing and size are put
        // back after each use.
        paint.letterSpacing = oldSpacing

        val oldFmi = paint.fontMetrics
        val oldSize = paint.textSize

        // ルビは小さい文字サイズで本文の上に描画する
        paint.textSize = oldSize * FONT_SIZE_SCALE
        // Ascent is negative, so the ruby baseline sits above the base text by 1.1 times the base
        // ascent.
        val newY = y + oldFmi.ascent * 1.1f
        var rubyOffsetX = 0f
        if (rubyWidth < textWidth) {
            rubyOffsetX = (textWidth - rubyWidth) / 2 // ルビが本文より短い場合には本文の横幅に合わせて中央よせする
        }
        canvas.drawText(ruby, 0, ruby.length, x + rubyOffsetX, newY, paint)
        paint.textSize = oldSize
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
        if (start >= end) {
            return 0
        }

        val fullWidth = measureRun(paint, text, start, end)

        if (fm != null) {
            val fmPaint = paint.ascent()
            val fmPaintDescent = paint.descent()
            // The line is made taller to fit the ruby. With paint ascent −20 and descent 5, the
            // ascent becomes −36, the top −40 and the bottom 6, while the descent stays 5.
            fm.ascent = (fmPaint * 1.8f).toInt()
            fm.top = fm.ascent + (fmPaint * 0.2f).toInt()
            fm.descent = fmPaintDescent.toInt()
            fm.bottom = (fmPaintDescent * 1.2f).toInt()
        }

        return fullWidth.toInt()
    }
}
