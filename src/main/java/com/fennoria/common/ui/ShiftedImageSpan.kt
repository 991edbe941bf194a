/*
 * Only drawing is overridden: the span's measured width and line height still come from ImageSpan,
 * so the shift moves the image without changing the layout.
 */
package com.fennoria.common.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

/**
 * 画像をフォントの descent の位置に揃え、さらに画像の高さの shiftYRatio 倍だけ上にずらして描画する ImageSpan。
 * 本文中の絵文字などの画像が行の中で下がって見えないようにする。
 */
open class ShiftedImageSpan @JvmOverloads constructor(
    drawable: Drawable,
    private val shiftYRatio: Float = 0.1f
) : ImageSpan(drawable) {

    override fun draw(
        canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float,
        top: Int, y: Int, bottom: Int, paint: Paint
    ) {
        val d = drawable
        // save and restore undo the translation, so text and spans drawn afterwards use the
        // original canvas origin.
        canvas.save()
        // 例: ベースライン y=100, 画像の下端 40, descent 8, 比率 0.1 なら 100-40+8-4 = 64
        val transY = (y - d.bounds.bottom + paint.fontMetricsInt.descent - d.bounds.bottom * shiftYRatio).toInt()
        canvas.translate(x, transY.toFloat())
        d.draw(canvas)
        canvas.restore()
    }
}
