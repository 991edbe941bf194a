/*
 * Draws a main drawable shrunk and centered, then draws each decoration drawable on top of it,
 * enlarged by wholeScale and centered. Each decoration can be offset, rotated or mirrored
 * horizontally. At construction the bounds are copied from the main drawable. Through the
 * setBounds override, the intrinsic size always equals the size of the bounds set most recently.
 */
package com.fennoria.shared_core.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

import jp.quasatro.util.fixBounds

class MisskeyDecorationDrawable(
    private val mainDrawable: Drawable,
    private val decorations: List<Decoration>,
    private val wholeScale: Float = 1.3f,
) : Drawable() {
    /**
     * A null decorationDrawable is skipped. angle is a fraction of a full turn, and the offsets
     * are fractions of the bounds width and height.
     */
    data class Decoration(
        val decorationDrawable: Drawable?,
        val url: String,
        val angle: Float?,
        val flipH: Boolean?,
        val offsetX: Double?,
        val offsetY: Double?,
    )
    private val paint: Paint = Paint()
    private var mIntrinsicWidth = -1
    private var mIntrinsicHeight = -1

    init {
        paint.color = Color.GRAY
        paint.style = Paint.Style.STROKE

        // Drawable#fixBounds(Drawable)
        mainDrawable.fixBounds()
        decorations.forEach {
            it.decorationDrawable?.fixBounds()
        }
        // Assigning bounds goes through the setBounds override, so the intrinsic size starts out
        // as the size of the main drawable's bounds.
        bounds = mainDrawable.bounds
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        val w = b.width()
        val h = b.height()

        // main drawable
        run {
            // With the default 1.3 the scale is 0.65. For w = 100 the translate is 17.5, so the
            // 65px-wide content spans 17.5 to 82.5 and stays centered.
            val scale = wholeScale * 0.5f
            canvas.save()
            canvas.translate((w * (1f - scale)) / 2f, (h * (1f - scale)) / 2f)
            canvas.scale(scale, scale)
            mainDrawable.draw(canvas)
            canvas.restore()
        }

        // decorations
        decorations.forEach { decoration ->
            decoration.decorationDrawable ?: return@forEach
            canvas.save()
            // A scale above 1 gives a negative translate, -0.15w at the default, so decorations
            // spread past every edge by the same amount.
            val scale = wholeScale * 1.0f
            canvas.translate((w * (1f - scale)) / 2f, (h * (1f - scale)) / 2f)
            canvas.scale(scale, scale)
            if (decoration.offsetX != null || decoration.offsetY != null) {
                // The offsets are applied after scaling, so the real shift is offset*w*wholeScale
                // pixels.
                canvas.translate((w * (decoration.offsetX ?: 0.0)).toFloat(), (h * (decoration.offsetY ?: 0.0)).toFloat())
            }
            if (decoration.angle != null) {
                // Rotation is about the center, so for example an angle of 0.25 turns the
                // decoration 90 degrees.
                canvas.rotate(360f * decoration.angle, w / 2f, h / 2f)
            }
            if (decoration.flipH == true) {
                canvas.scale(-1f, 1f, w / 2f, h / 2f)
            }
            decoration.decorationDrawable.draw(canvas)
            canvas.restore()
        }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    override fun getIntrinsicWidth(): Int {
        return mIntrinsicWidth
    }

    override fun getIntrinsicHeight(): Int {
        return mIntrinsicHeight
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    /**
     * The intrinsic size follows whatever bounds are set last.
     */
    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        super.setBounds(left, top, right, bottom)
        mIntrinsicWidth = right - left
        mIntrinsicHeight = bottom - top
    }
}
