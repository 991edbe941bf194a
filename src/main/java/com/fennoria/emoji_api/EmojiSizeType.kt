package com.fennoria.emoji_api

/**
 * Where a custom emoji is drawn, which picks its size setting.
 */
enum class EmojiSizeType {
    Name,
    Body,
    Reaction,
}
