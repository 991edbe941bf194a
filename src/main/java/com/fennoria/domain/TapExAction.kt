/*
 * Lists tap actions, each with a stored integer code; toString gives that code and fromInt maps a
 * code back to its entry.
 */
package com.fennoria.domain

// Tap Action types
enum class TapExAction(val rawValue: Int) {
    @Suppress("unused")
    NONE(0),
    REPLY(1),
    RETWEET(2),
    UNOFFICIAL_RT(3),
    CREATE_FAVORITE(4),
    SHOW_PROFILE(5),
    SET_COLOR_LABEL(6),
    SHOW_TIMELINE(7),
    SHARE_TWEET(8),
    SHOW_CONVERSATION(9),
    COPY(11),
    TRANSLATE(12),
    SEARCH_AROUND_TWEETS(13),
    OPEN_OFFICIAL_APP(14),
    ADD_EMOJI_REACTION(15),
    ADD_BOOKMARK(16),
    OPEN_BROWSER(17),
    INVALID(-1),
    ;

    override fun toString(): String = rawValue.toString()

    companion object {
        // Unknown codes return NONE, not INVALID. For example, 10, which no entry uses, gives
        // NONE, while -1 gives INVALID.
        fun fromInt(value: Int): TapExAction {
            val findResult = values().find { it.rawValue == value }
            return findResult?: NONE
        }
    }
}
