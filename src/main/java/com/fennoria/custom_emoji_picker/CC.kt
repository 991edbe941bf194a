/*
 * Shared limits and preference key names for the custom emoji picker; the PREFIX keys are combined
 * with further text.
 */
package com.fennoria.custom_emoji_picker

object CC {
    const val HISTORY_COUNT_MAX = 1000
    const val EMOJI_SELECT_MAX = 8

    // 共通
    const val PREF_KEY_CLOSED_CATEGORY_PREFIX = "ClosedCustomEmojiCategory_"
    const val PREF_KEY_LAST_TAB_INDEX = "LastCustomEmojiPickerTabIndex"

    const val PREF_KEY_DECK_CODES_PREFIX = "DeckEmojiCodes_"
    const val PREF_KEY_HISTORY_CODES_PREFIX = "HistoryCodes_"
}
