/*
 * One list row: its category, how it renders, its emojis with slot widths, and a tri-state closed
 * flag where null means the row cannot be toggled.
 */
package com.fennoria.custom_emoji_picker.adapter

import com.fennoria.custom_emoji_picker.model.EmojiCategory
import com.fennoria.domain.TPEmoji

data class RowRenderItem(
        val category: EmojiCategory,
        val mode: Mode,
        val emojiWithSizes: List<EmojiWithSize>,
        var closed: Boolean?,
) {
    enum class Mode {
        Guide,
        CategoryName,
        EmojiRendering, // 絵文字列として描画
        DummySpacer,
    }

    /**
     * boxSize is how many line slots this emoji spans.
     */
    data class EmojiWithSize(
            val emoji: TPEmoji,
            val boxSize: Int,
    )
}
