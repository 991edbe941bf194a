package com.fennoria.emoji_api

import kotlinx.coroutines.CoroutineScope

/**
 * Pixel sizes of Misskey custom emoji images, by URL, measured when an image was loaded and kept
 * across runs.
 */
interface MisskeyEmojiImageSizeRepository {

    fun get(imageUrl: String): EmojiPixelSize?

    fun put(imageUrl: String, size: EmojiPixelSize)

    /**
     * Saves the sizes a little later in scope, so that many puts cause one write.
     */
    fun reserveToSave(scope: CoroutineScope)

    /**
     * Returns true when saved sizes were loaded.
     */
    suspend fun loadAsync(): Boolean
}
