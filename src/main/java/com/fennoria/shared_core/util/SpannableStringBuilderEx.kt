package com.fennoria.shared_core.util

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import com.fennoria.domain.TPColor

fun SpannableStringBuilder.setForegroundColorSpan(color: TPColor, start: Int, end: Int = length) {
    setSpan(ForegroundColorSpan(color.value), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}

/**
 * Scales the text from start to end (the end of the text by default) by proportion.
 */
fun SpannableStringBuilder.setRelativeSizeSpan(proportion: Float, start: Int, end: Int = length) {
    setSpan(RelativeSizeSpan(proportion), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}
