/*
 * An ImageView whose drawing does not let an Exception escape. Anything the standard ImageView
 * draw throws is logged and dropped, so a failing image draw does not propagate up the view
 * hierarchy.
 */
package com.fennoria.custom_emoji_picker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.ImageView

import jp.quasatro.util.MyLog

class FixedImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : ImageView(context, attrs, defStyleAttr, defStyleRes) {

    private val paint: Paint by lazy { Paint() }

    override fun onDraw(canvas: Canvas) {
        @Suppress("TooGenericExceptionCaught")
        try {
            super.onDraw(canvas)
        } catch (e: Exception) {
            // 描画時の例外はログに残して無視する
            MyLog.ee(e)
        }
    }
}
