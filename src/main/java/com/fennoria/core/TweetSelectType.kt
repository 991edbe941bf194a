package com.fennoria.core

/**
 * What the multi-select screen (main.ui.TweetSelectActivity) returns in its "ACTION" extra; the
 * timeline acts on the selected tweets' ids ("SELECTED_ID_LIST") accordingly.
 */
enum class TweetSelectType(val value: Int) {
    ACTION_INVALID(-1),
    ACTION_REPLY(1),
    ACTION_FAVORITE(2),
    ACTION_SET_COLOR_LABELS(3);

    companion object {
        /** An unknown value is ACTION_INVALID. */
        fun fromInt(value: Int): TweetSelectType = entries.firstOrNull { it.value == value } ?: ACTION_INVALID
    }
}
