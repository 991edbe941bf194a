/*
 * Wraps a category name as a value type that equals, hashes and sorts by its raw string, with
 * fixed instances for history, deck and their displayed labels.
 */
package com.fennoria.custom_emoji_picker.model

data class EmojiCategory(val rawValue: String) : Comparable<EmojiCategory> {

    companion object {
        val history by lazy { EmojiCategory("*** History ***") }
        val deck by lazy { EmojiCategory("*** Deck ***") }
        val historyRenderItem = EmojiCategory("History")
        val deckRenderItem = EmojiCategory("Deck")
    }

    override fun compareTo(other: EmojiCategory): Int {
        return rawValue.compareTo(other.rawValue)
    }
}
