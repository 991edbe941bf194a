package com.fennoria.shared_core.repository

/**
 * The custom emojis newly seen on a server, one entry per day with a check that found some (saved
 * as JSON by NewEmojiHistoryDataStore, oldest entry first).
 */
data class NewEmojiHistory(
    val newEmojiHistory: List<Entry>,
) {
    data class Entry(
        val date: Long,
        val emojiNames: List<String>,
    )
}
