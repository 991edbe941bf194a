/*
 * Appends a special instance type's raw name to a spannable string as a small badge, with a purple
 * or light-blue background by type and white text.
 */
package com.fennoria.shared_core.util

import android.content.Context
import android.text.SpannableStringBuilder
import androidx.core.content.res.ResourcesCompat
import com.fennoria.mst_core.SpecialInstanceType

object SharedMstUtil {
    fun appendInstanceMark(ssb: SpannableStringBuilder, specialInstanceType: SpecialInstanceType, context: Context) {
        val resources = context.resources
        // The when has no else branch, so adding a SpecialInstanceType value requires a new color
        // here.
        val backgroundColorResId = when (specialInstanceType) {
            SpecialInstanceType.Fedibird -> android.R.color.holo_purple
            SpecialInstanceType.KmyBlue -> android.R.color.holo_blue_light
        }
        val backgroundColor = ResourcesCompat.getColor(resources, backgroundColorResId, context.theme)
        val foregroundColor = ResourcesCompat.getColor(context.resources, android.R.color.white, context.theme)
        ssb.appendWith(specialInstanceType.rawName)
            .relativeSize(0.7f)
            .roundedBackground(context.resources, backgroundColor, foregroundColor, 0.8f, 0.1f)
    }
}
