package com.fennoria.emoji_api

/**
 * The size of an emoji image in pixels.
 */
data class EmojiPixelSize(
    val width: Int,
    val height: Int
)
