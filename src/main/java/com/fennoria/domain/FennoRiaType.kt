/*
 * The kind of screen the main activity opens with ("FENNORIA_TYPE" extra), as an integer code
 * that DeckType later took over (the shared kinds keep their codes).
 */
package com.fennoria.domain

enum class FennoRiaType(val rawValue: Int) {
    HOME(0),
    USERTIMELINE(1),
    TWEET_DETAIL(2),
    FOLLOW(3),
    FOLLOWER(4),
    SEARCH_USER(5),
    USERLIST(6),
    RT_USERS(7),
    CONVERSATION(8),
    SEARCH(9),
    BLOCKS(10),
    LIST_MEMBER(11),
    LIST_SUBSCRIBERS(12),
    LISTS(13),
    TREND(15),
    FAVORITE(16),
    MYLISTS(17),
    QUOTED_TWEETS(18),
    DM_EVENT_THREAD(19),
}
