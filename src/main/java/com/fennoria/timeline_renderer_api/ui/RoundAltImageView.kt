/*
 * Clips an image view's content to a mask drawable and can paint a caption over the image. When
 * rounding is on, onDraw pushes one layer holding the mask, then a second layer whose paint uses
 * SRC_ATOP. The image and caption drawn next therefore keep only the pixels where the mask is
 * opaque, and restoring to the first count pops both layers. The layer and mask bounds come from
 * onSizeChanged, so they follow the latest view size.
 */
package com.fennoria.timeline_renderer_api.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import com.fennoria.timeline_renderer_api.R
import jp.quasatro.util.MyLog

class RoundAltImageView : AppCompatImageView {
    private var mBounds: Rect? = null
    private var mBoundsF: RectF? = null
    private var mEnableRound = false
    private var mAltText: String? = null

    private val mMaskedPaint = Paint()

    private val mMaskDrawable: Drawable? by lazy {
        ResourcesCompat.getDrawable(resources, R.drawable.round_corner_mask, null)
    }

    @Suppress("unused")
    constructor(context: Context) : this(context, null)

    @Suppress("unused")
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        mMaskedPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
    }

    private val mCopyPaint = Paint()

    override fun onDraw(canvas: Canvas) {
        var restoreCount = 0

        if (mEnableRound) {
            // Keep the count taken before both layers so one restore below pops them together. A
            // null mBoundsF before the first size change lets the layer cover the whole canvas.
            restoreCount = canvas.saveLayer(mBoundsF, mCopyPaint, Canvas.ALL_SAVE_FLAG)

            mMaskDrawable?.let {
                mBounds?.also { mask ->
                    it.setBounds(mask)
                }
                it.draw(canvas)
            }

            canvas.saveLayer(mBoundsF, mMaskedPaint, Canvas.ALL_SAVE_FLAG)
        }

        // A RuntimeException while drawing is only logged, so the layers above are still restored
        // afterwards.
        try {
            super.onDraw(canvas)

            // altdraw は、角丸にかかわらず常に影つきで描画
            if (mAltText?.isNotEmpty() == true) {
                mTextPaint.color = Color.WHITE
                mTextPaint.textSize = 50f
                mTextPaint.textAlign = Paint.Align.LEFT
                mTextPaint.setShadowLayer(2f, 2f, 2f, Color.DKGRAY)
                canvas.drawText(mAltText!!, 10f, 60f, mTextPaint)
            }
        } catch (e: RuntimeException) {
            MyLog.e(e)
        }

        if (mEnableRound) {
            canvas.restoreToCount(restoreCount)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        mBounds = Rect(0, 0, w, h)
        mBoundsF = RectF(mBounds)
    }

    fun setRoundImage(enableRound: Boolean) {
        mEnableRound = enableRound
    }

    private val mTextPaint = Paint()
    fun setAltText(altText: String?) {
        mAltText = altText
    }
}
