/*
 * Draws an image view whose image and optional caption can be clipped to the shape of the
 * round_corner_mask drawable. When rounding is on, onDraw paints the mask into an offscreen layer,
 * then draws the image and caption into a second layer blended with SRC_ATOP. onSizeChanged
 * supplies the bounds that both layers and the mask use.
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

import com.fennoria.timeline_renderer_api.R

import jp.quasatro.util.MyLog

import androidx.appcompat.widget.AppCompatImageView

class RoundImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : AppCompatImageView(context, attrs) {

    private var mEnableRound = false
    private var mAltText: String? = null

    // rounded corners
    private val mMaskDrawable: Drawable = resources.getDrawable(R.drawable.round_corner_mask)
    private var mBoundsF: RectF? = null
    private var mBounds: Rect? = null
    private val mMaskedPaint = Paint()
    private val mCopyPaint = Paint()
    init {
        // SRC_ATOP keeps the image's pixels only where the mask layer beneath it already has
        // pixels.
        mMaskedPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
    }
    private val mTextPaint = Paint()


    public override fun onDraw(canvas: Canvas) {
        val saveCount: Int
        if (mEnableRound) {
            // Until the first onSizeChanged, mBoundsF is null, so this layer covers the whole
            // canvas and the mask keeps its own bounds.
            saveCount = canvas.saveLayer(mBoundsF, mCopyPaint, Canvas.ALL_SAVE_FLAG)
            val bounds = mBounds
            if (bounds != null) {
                mMaskDrawable.setBounds(bounds)
            }
            mMaskDrawable.draw(canvas)
            canvas.saveLayer(mBoundsF, mMaskedPaint, Canvas.ALL_SAVE_FLAG)
        } else {
            saveCount = 0
        }


        // Drawing exceptions are logged instead of thrown, so the restore below still runs and
        // both layers are popped.
        try {
            super.onDraw(canvas)

            // 文字情報を表示
            val text = mAltText
            if (text != null && text.isNotEmpty()) {
                mTextPaint.color = 0xffffffff.toInt()
                mTextPaint.textSize = 50f
                mTextPaint.textAlign = Paint.Align.LEFT
                mTextPaint.setShadowLayer(2f, 2f, 2f, Color.DKGRAY)
                // White 50px text with its baseline at (10, 60), drawn inside the masked layer
                // when rounding is on.
                canvas.drawText(text, 10f, 60f, mTextPaint)
            }

        } catch (e: RuntimeException) {
            MyLog.e(e)
        }

        if (mEnableRound) {
            // Popping to the first save count blends the inner SRC_ATOP layer onto the mask, then
            // draws that result onto the view.
            canvas.restoreToCount(saveCount)
        }
    }

    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        mBounds = Rect(0, 0, w, h)
        mBoundsF = RectF(mBounds)
    }

    fun setAltText(mAltText: String?) {
        this.mAltText = mAltText
    }

    fun setRoundImage(mEnableRound: Boolean) {
        this.mEnableRound = mEnableRound
    }
}
