package com.fennoria.emoji_api

import android.graphics.drawable.Drawable
import android.text.Html

/**
 * Loads emoji images for text spans, sized for where they are drawn. width and height scale the
 * emoji; drawBoundsWidthFixed keeps the bounds square whatever the image's aspect ratio.
 */
interface EmojiImageGetter : Html.ImageGetter {

    fun getDrawable(
        imageUrl: String,
        emojiSizeType: EmojiSizeType,
        width: Float,
        height: Float,
        drawBoundsWidthFixed: Boolean = false
    ): Drawable?
}
