package com.fennoria.core.ui

import android.graphics.drawable.BitmapDrawable
import android.view.Gravity

/**
 * Emoji bounds are wider than the image (see EmojiImageGetterBase.calcBounds), so the bitmap is
 * placed instead of stretched: Twitter emoji centered in their bounds, others at the start with the
 * spare width after them.
 */
internal fun BitmapDrawable.fixGravity(isTwitterEmoji: Boolean): BitmapDrawable {
    gravity = if (isTwitterEmoji) Gravity.CENTER else (Gravity.START or Gravity.CENTER_VERTICAL)
    return this
}
