/*
 * Pairs a button icon with its text description; the icon is one IconOrDrawableResourceId holding
 * either a Drawable or a drawable resource id.
 */
package com.fennoria.core.domain

import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes

class ButtonIconDescription(
    val icon: IconOrDrawableResourceId,
    val description: String,
) {
    /**
     * Each secondary constructor fills one side of the icon pair and leaves the other null.
     */
    constructor(drawable: Drawable, description: String) : this(
        IconOrDrawableResourceId(
            drawable = drawable,
            drawableResourceId = null,
        ),
        description,
    )

    constructor(@DrawableRes drawableResourceId: Int, description: String) : this(
        IconOrDrawableResourceId(
            drawable = null,
            drawableResourceId = drawableResourceId,
        ),
        description,
    )
}
