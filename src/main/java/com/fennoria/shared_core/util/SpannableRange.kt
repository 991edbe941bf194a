package com.fennoria.shared_core.util

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.SuperscriptSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.text.TextPaint
import android.util.TypedValue
import com.fennoria.common.ui.ShiftedImageSpan
import com.fennoria.domain.TPColor
import com.fennoria.shared_core.ui.RoundedBackgroundSpan

/**
 * The range [start, end) of a spannable text, to which spans are added in a chain. Every span is
 * set with SPAN_EXCLUSIVE_EXCLUSIVE, so text appended later does not take it on.
 */
class SpannableRange(val spannable: Spannable, val start: Int, val end: Int) {

    fun apply(span: Any): SpannableRange {
        spannable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    fun relativeSize(proportion: Float): SpannableRange = apply(RelativeSizeSpan(proportion))

    /**
     * The size is in sp, so the user's font scale applies.
     */
    fun absoluteSize(context: Context, sizeSp: Float): SpannableRange {
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp, context.resources.displayMetrics)
        return apply(AbsoluteSizeSpan(px.toInt()))
    }

    fun absoluteSize(context: Context, sizeSp: Int): SpannableRange = absoluteSize(context, sizeSp.toFloat())

    fun foregroundColor(color: TPColor): SpannableRange = foregroundColor(color.value)

    fun foregroundColor(color: Int): SpannableRange = apply(ForegroundColorSpan(color))

    fun bold(): SpannableRange = apply(StyleSpan(Typeface.BOLD))

    fun italic(): SpannableRange = apply(StyleSpan(Typeface.ITALIC))

    fun underline(): SpannableRange = apply(UnderlineSpan())

    /**
     * Raises the text by the given share of its ascent (0.1 = a tenth of the font's height above
     * the baseline).
     */
    fun superscript(shiftRatio: Double): SpannableRange {
        return apply(object : SuperscriptSpan() {
            override fun updateDrawState(textPaint: TextPaint) {
                textPaint.baselineShift += (textPaint.ascent() * shiftRatio).toInt()
            }

            override fun updateMeasureState(textPaint: TextPaint) {
                textPaint.baselineShift += (textPaint.ascent() * shiftRatio).toInt()
            }
        })
    }

    fun superscript(shiftRatio: Float): SpannableRange = superscript(shiftRatio.toDouble())

    fun url(url: String): SpannableRange = apply(URLSpan(url))

    /**
     * The text of the range is replaced on screen by the drawable, raised by shiftYRatio of its
     * height. A drawable without bounds gets its intrinsic size.
     */
    fun drawable(drawable: Drawable, shiftYRatio: Float = 0.1f): SpannableRange {
        if (drawable.bounds.isEmpty) {
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        }
        return apply(ShiftedImageSpan(drawable, shiftYRatio))
    }

    fun drawable(bitmap: Bitmap, shiftYRatio: Float = 0.1f): SpannableRange {
        return drawable(BitmapDrawable(Resources.getSystem(), bitmap), shiftYRatio)
    }

    /**
     * The text on a rounded block (RoundedBackgroundSpan: height ratio, vertical shift ratio,
     * outline only when the last flag is set).
     */
    fun roundedBackground(
        resources: Resources,
        backgroundColor: Int,
        foregroundColor: Int,
        relativeSizeRatio: Float,
        roundedCornerRatio: Float,
        needTrailingSpace: Boolean = false,
    ): SpannableRange {
        return apply(RoundedBackgroundSpan(resources, backgroundColor, foregroundColor, relativeSizeRatio, roundedCornerRatio, needTrailingSpace))
    }
}

/**
 * Appends the text and returns its range, to decorate it.
 */
fun SpannableStringBuilder.appendWith(text: CharSequence?): SpannableRange {
    val start = length
    append(text)
    return SpannableRange(this, start, length)
}

@JvmName("appendWithTo")
fun appendWith(ssb: SpannableStringBuilder, text: CharSequence?): SpannableRange = ssb.appendWith(text)
