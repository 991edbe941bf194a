/*
 * Gives each deck kind a stable integer code, with each service in its own range: Twitter below
 * 100, filter 101, then the 2xx, 3xx, 4xx and 5xx groups, and 900 for any. fromInt converts a code
 * back to its constant.
 */
package com.fennoria.domain

enum class DeckType(val rawValue: Int) {
    // Twitter
    HOME(0),
    TW_USERTIMELINE(1),
    TW_TWEET_DETAIL(2),
    TW_FOLLOW(3),
    TW_FOLLOWER(4),
    TW_RT_USERS(7),
    TW_CONVERSATION(8),
    TW_SEARCH(9),
    TW_BLOCKS(10),
    TW_LISTS(13),
    TW_REPLY(14),
    TW_TREND(15),
    TW_LIKE(16),
    TW_MYLISTS(17),
    TW_QUOTED_TWEETS_OF_USER(18),

    // Filter
    FILTERED_HOME(101),

    // Mastodon
    MST_USERTIMELINE(201),
    MST_FOLLOW_FOLLOWER(203),
    MST_SEARCH(209),
    MST_LOCAL_TIMELINE(240),

    MKY_USERTIMELINE(301),
    MKY_FOLLOW_FOLLOWER(303),
    MKY_SEARCH(309),

    // Tai
    TAI_USERTIMELINE(401),
    TAI_FOLLOW_FOLLOWER(403),

    // Bluesky
    BS_USERTIMELINE(501),
    BS_FOLLOW_FOLLOWER(503),
    BS_SEARCH(509),

    // Any
    ANY_ONE_TAB(900),
    ;

    companion object {
        fun fromInt(rawValue: Int): DeckType {
            // Unknown codes fall back to HOME instead of failing; for example, fromInt(5) gives
            // HOME because no constant uses 5.
            return values().firstOrNull { it.rawValue == rawValue } ?: HOME
        }
    }
}
