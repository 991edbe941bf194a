package com.fennoria.emoji_api

/**
 * Sizes of Mastodon custom emoji images, by URL, as the server reported them.
 */
object EmojiCache {

    val mastodonEmojiUrlToSizeMap = HashMap<String, EmojiPixelSize>()

    /**
     * A missing width or height records nothing.
     */
    fun putMastodonEmojiUrlToSizeMap(url: String, width: Int?, height: Int?) {
        if (width == null || height == null) return
        mastodonEmojiUrlToSizeMap[url] = EmojiPixelSize(width, height)
    }
}
