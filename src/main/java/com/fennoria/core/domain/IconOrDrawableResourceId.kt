package com.fennoria.core.domain

import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes

/**
 * An icon given either as a drawable or as a drawable resource id; one of the two is set.
 */
data class IconOrDrawableResourceId(
    val drawable: Drawable?,
    @DrawableRes val drawableResourceId: Int?,
)
