package com.fennoria.shared_core.util

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import com.fennoria.domain.TPColor

fun SpannableStringBuilder.setForegroundColorSpan(color: TPColor, start: Int, end: Int = length) {
    setSpan(ForegroundColorSpan(color.value), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}
