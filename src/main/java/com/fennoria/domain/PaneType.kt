/*
 * The kinds of tab (pane) the app can show, each tied to the service it reads from. The name is
 * the stored form of a tab (PaneInfo JSON "type"), so entries are never renamed.
 */
package com.fennoria.domain

/**
 * Some screens test pane types by ordinal (the Misskey and Mastodon timeline refresh checks and
 * the Bluesky mute check), so the declaration order is fixed: the numbers in the comments are the
 * ordinals those checks rely on.
 */
enum class PaneType(val serviceType: ServiceType) {
    /**
     * Ordinal 0. Adding an entry anywhere but after INVALID shifts the ordinal of every entry
     * below it, so the trailing numbers would need rewriting and any ordinal test would then match
     * a different pane.
     */
    TW_HOME_TIMELINE(ServiceType.Twitter), // 0
    /**
     * Counts as a home timeline for isHomeTimeline, but it is not in AUTO_UPDATE_SUPPORTED_TYPES.
     * So isAutoUpdateSupportedType gives false here, while TW_HOME_TIMELINE gives true.
     */
    TW2_HOME_TIMELINE(ServiceType.Twitter), // 1
    TW_SEARCH_EDITION_HOME(ServiceType.Twitter), // 2
    TW_REPLY(ServiceType.Twitter), // 3
    /**
     * Services are interleaved in the declaration order, as with this Mastodon entry among Twitter
     * ones. The service an entry reads from therefore comes only from serviceType, never from
     * where the entry sits.
     */
    MST_REPLY(ServiceType.Mastodon), // 4
    TW_LIKE(ServiceType.Twitter), // 5
    TW_BOOKMARK(ServiceType.Twitter), // 6
    TW_QUOTED_TWEETS_OF_USER(ServiceType.Twitter), // 7
    TW_QUOTED_TWEETS_OF_TWEET(ServiceType.Twitter), // 8
    TW_RT_OF_ME(ServiceType.Twitter), // 9
    TW_USER_TWEET(ServiceType.Twitter), // 10
    BS_HOME_TIMELINE(ServiceType.Bluesky), // 11
    TW_LIST(ServiceType.Twitter), // 12
    TW_LISTS(ServiceType.Twitter), // 13
    BS_NOTIFICATIONS(ServiceType.Bluesky), // 14
    BS_USER_POSTS(ServiceType.Bluesky), // 15
    MST_LISTS(ServiceType.Mastodon), // 16
    BS_SEARCH(ServiceType.Bluesky), // 17
    BS_LIST(ServiceType.Bluesky), // 18
    BS_FEED(ServiceType.Bluesky), // 19
    MKY_LISTS(ServiceType.Misskey), // 20
    BS_LIKE(ServiceType.Bluesky), // 21
    BS_QUOTED_POSTS(ServiceType.Bluesky), // 22
    BS_CONVERSATION(ServiceType.Bluesky), // 23
    MKY_CHANNELS(ServiceType.Misskey), // 24
    MKY_ANTENNAS(ServiceType.Misskey), // 25
    MKY_HOME_TIMELINE(ServiceType.Misskey), // 26
    MKY_REPLY(ServiceType.Misskey), // 27
    MKY_LOCAL_TIMELINE(ServiceType.Misskey), // 28
    MKY_GLOBAL_TIMELINE(ServiceType.Misskey), // 29
    MKY_SOCIAL_TIMELINE(ServiceType.Misskey), // 30
    MKY_CLIPS(ServiceType.Misskey), // 31
    MKY_USER_NOTES(ServiceType.Misskey), // 32
    MKY_USER_PINNED_NOTES(ServiceType.Misskey), // 33
    TW_LISTS_MEMBERSHIPS(ServiceType.Twitter), // 34
    MKY_LIST(ServiceType.Misskey), // 35
    MKY_CHANNEL(ServiceType.Misskey), // 36
    TW_SEARCH(ServiceType.Twitter), // 37
    MST_SEARCH(ServiceType.Mastodon), // 38
    MST_HOME_TIMELINE(ServiceType.Mastodon), // 39
    MKY_SEARCH(ServiceType.Misskey), // 40
    BS_SEARCH_USER(ServiceType.Bluesky), // 41
    MST_LOCAL_TIMELINE(ServiceType.Mastodon), // 42
    MST_PUBLIC_TIMELINE(ServiceType.Mastodon), // 43
    TW_PROFILE(ServiceType.Twitter), // 44
    MST_USER_TOOTS(ServiceType.Mastodon), // 45
    MST_USER_PINNED_TOOTS(ServiceType.Mastodon), // 46
    TW2_PROFILE(ServiceType.Twitter), // 47
    TW_TREND(ServiceType.Twitter), // 48
    TW_CONVERSATION(ServiceType.Twitter), // 49
    MST_CONVERSATION(ServiceType.Mastodon), // 50
    MST_LIST(ServiceType.Mastodon), // 51
    MST_FAVORITE(ServiceType.Mastodon), // 52
    MST_BOOKMARK(ServiceType.Mastodon), // 53
    MST_EMOJI_REACTIONS(ServiceType.Mastodon), // 54
    MKY_CONVERSATION(ServiceType.Misskey), // 55
    TW_RT_USERS(ServiceType.Twitter), // 56
    TW_FOLLOW(ServiceType.Twitter), // 57
    TW_FOLLOWER(ServiceType.Twitter), // 58
    MST_FOLLOW(ServiceType.Mastodon), // 59
    MST_FOLLOWER(ServiceType.Mastodon), // 60
    MKY_FOLLOW(ServiceType.Misskey), // 61
    MKY_FOLLOWER(ServiceType.Misskey), // 62
    BS_FOLLOW(ServiceType.Bluesky), // 63
    BS_FOLLOWER(ServiceType.Bluesky), // 64
    /**
     * The Taittsuu follow lists are in USER_LIST_TYPES. No Taittsuu entry is in
     * AUTO_UPDATE_SUPPORTED_TYPES, so isAutoUpdateSupportedType is false for every one of them.
     */
    TAI_FOLLOW(ServiceType.Taittsuu), // 65
    TAI_FOLLOWER(ServiceType.Taittsuu), // 66
    BS_KNOWN_FOLLOWER(ServiceType.Bluesky), // 67
    TW_LIST_MEMBER(ServiceType.Twitter), // 68
    MST_LIST_MEMBER(ServiceType.Mastodon), // 69
    MKY_LIST_MEMBER(ServiceType.Misskey), // 70
    TW_LIST_SUBSCRIBERS(ServiceType.Twitter), // 71
    TW_COLOR_LABEL_MEMBER(ServiceType.Twitter), // 72
    TW_BLOCKS(ServiceType.Twitter), // 73
    MST_BLOCKS(ServiceType.Mastodon), // 74
    MKY_BLOCKS(ServiceType.Misskey), // 75
    MST_PERSONAL_TIMELINE(ServiceType.Mastodon), // 76
    MST_FOLLOW_REQUESTS(ServiceType.Mastodon), // 77
    MKY_FOLLOW_REQUESTS(ServiceType.Misskey), // 78
    MKY_ANTENNA(ServiceType.Misskey), // 79
    MST_SUGGESTED_USERS(ServiceType.Mastodon), // 80
    MKY_SUGGESTED_USERS(ServiceType.Misskey), // 81
    MKY_CLIP(ServiceType.Misskey), // 82
    TW_SEARCH_USER(ServiceType.Twitter), // 83
    MKY_EMOJI_REACTIONS(ServiceType.Misskey), // 84
    MKY_SEARCH_USER(ServiceType.Misskey), // 85
    MKY_FAVORITE(ServiceType.Misskey), // 86
    MST_SEARCH_USER(ServiceType.Mastodon), // 87
    MST_TREND(ServiceType.Mastodon), // 88
    MKY_TREND(ServiceType.Misskey), // 89
    MST_PROFILE(ServiceType.Mastodon), // 90
    MKY_PROFILE(ServiceType.Misskey), // 91
    MST_NOTIFICATIONS(ServiceType.Mastodon), // 92
    MKY_NOTIFICATIONS(ServiceType.Misskey), // 93
    MST_DM_THREAD_LIST(ServiceType.Mastodon), // 94
    BS_LISTS(ServiceType.Bluesky), // 95
    BS_CHAT_LIST(ServiceType.Bluesky), // 96
    BS_CHAT(ServiceType.Bluesky), // 97
    BS_FEEDS(ServiceType.Bluesky), // 98
    BS_PROFILE(ServiceType.Bluesky), // 99
    TAI_TREND(ServiceType.Taittsuu), // 100
    TAI_NEWS(ServiceType.Taittsuu), // 101
    TAI_SEARCH(ServiceType.Taittsuu), // 102
    TAI_LIKE(ServiceType.Taittsuu), // 103
    TAI_PROFILE(ServiceType.Taittsuu), // 104
    TAI_USER_TAIITSU(ServiceType.Taittsuu), // 105
    TAI_HOME_TIMELINE(ServiceType.Taittsuu), // 106
    TAI_NOTIFICATIONS(ServiceType.Taittsuu), // 107
    TAI_REPLY(ServiceType.Taittsuu), // 108
    TAI_PUBLIC_TIMELINE(ServiceType.Taittsuu), // 109
    /**
     * Carries ServiceType.Twitter, so any grouping by serviceType counts it with the Twitter
     * panes. It is in none of the companion sets, so each is* check here gives false for it.
     */
    INVALID(ServiceType.Twitter), // 110
    ;

    /**
     * The home timelines of each service, including the search edition's home.
     */
    val isHomeTimeline: Boolean
        get() = this in HOME_TIMELINE_TYPES

    /**
     * Only the Twitter search can be narrowed to the first retweet of each tweet.
     */
    @get:JvmName("isFirstRTOnlyModeAvailableValue")
    val isFirstRTOnlyModeAvailable: Boolean
        get() = this == TW_SEARCH

    /**
     * Kept for Java callers. The property's getter is renamed because its default JVM name would
     * be isFirstRTOnlyModeAvailable() with no parameters. That is the same signature as this
     * function, a clash the compiler rejects. Both return the same value.
     */
    fun isFirstRTOnlyModeAvailable(): Boolean = isFirstRTOnlyModeAvailable

    /**
     * Panes that list users rather than posts.
     */
    @get:JvmName("isUserListTypeValue")
    val isUserListType: Boolean
        get() = this in USER_LIST_TYPES

    /**
     * Same pairing as isFirstRTOnlyModeAvailable: renaming the property getter frees this JVM name
     * for the function.
     */
    fun isUserListType(): Boolean = isUserListType

    /**
     * User list panes whose users come with their latest tweet: the Twitter ones, except the
     * retweeters of a tweet.
     */
    @get:JvmName("isUserListTypeWithLatestTweetValue")
    val isUserListTypeWithLatestTweet: Boolean
        get() = isUserListType && serviceType == ServiceType.Twitter && this != TW_RT_USERS

    /**
     * Trace: TW_FOLLOW is in USER_LIST_TYPES and is a Twitter pane, so true. TW_RT_USERS fails the
     * last test, so false. MST_FOLLOW is a user list but a Mastodon pane, so false. Of the 28
     * user-list entries, 7 give true.
     */
    fun isUserListTypeWithLatestTweet(): Boolean = isUserListTypeWithLatestTweet

    /**
     * The panes the periodic tab updater can fetch.
     */
    fun isAutoUpdateSupportedType(): Boolean = this in AUTO_UPDATE_SUPPORTED_TYPES

    /**
     * These private companion sets are initialized after all the entries are built, so they can
     * name entries directly. Membership is by entry, not by ordinal, so the is* checks keep their
     * answers when entries move.
     */
    companion object {
        /**
         * Seven entries: the three Twitter ones and one home timeline for each other service.
         * Local, public, global and social timelines are not home timelines here.
         */
        private val HOME_TIMELINE_TYPES = setOf(
            TW_HOME_TIMELINE, TW2_HOME_TIMELINE, TW_SEARCH_EDITION_HOME, MST_HOME_TIMELINE,
            MKY_HOME_TIMELINE, BS_HOME_TIMELINE, TAI_HOME_TIMELINE,
        )

        /**
         * 28 entries, 8 of them Twitter. A new pane that lists users must be added here, or
         * isUserListType gives false for it. If it is a Twitter pane other than TW_RT_USERS, it
         * also turns on isUserListTypeWithLatestTweet.
         */
        private val USER_LIST_TYPES = setOf(
            TW_RT_USERS, TW_FOLLOW, TW_FOLLOWER, TW_LIST_MEMBER, TW_LIST_SUBSCRIBERS,
            TW_COLOR_LABEL_MEMBER, TW_BLOCKS, TW_SEARCH_USER,
            MST_FOLLOW, MST_FOLLOWER, MST_LIST_MEMBER, MST_BLOCKS, MST_SEARCH_USER,
            MST_FOLLOW_REQUESTS, MST_SUGGESTED_USERS,
            MKY_FOLLOW, MKY_FOLLOWER, MKY_LIST_MEMBER, MKY_BLOCKS, MKY_SEARCH_USER,
            MKY_FOLLOW_REQUESTS, MKY_SUGGESTED_USERS,
            BS_FOLLOW, BS_FOLLOWER, BS_KNOWN_FOLLOWER, BS_SEARCH_USER,
            TAI_FOLLOW, TAI_FOLLOWER,
        )

        /**
         * 29 entries. TW2_HOME_TIMELINE is not here, nor any Taittsuu pane, the Mastodon public
         * timeline, or the Misskey global and social timelines. isAutoUpdateSupportedType is false
         * for all of those.
         */
        private val AUTO_UPDATE_SUPPORTED_TYPES = setOf(
            TW_HOME_TIMELINE, TW_LIST, TW_REPLY, TW_USER_TWEET, TW_SEARCH,
            MST_NOTIFICATIONS, MST_REPLY, MST_LOCAL_TIMELINE, MST_USER_TOOTS, MST_LIST,
            MST_HOME_TIMELINE, MST_DM_THREAD_LIST, MST_SEARCH,
            MKY_HOME_TIMELINE, MKY_REPLY, MKY_LOCAL_TIMELINE, MKY_USER_NOTES, MKY_LIST,
            MKY_CHANNEL, MKY_ANTENNA, MKY_CLIP, MKY_NOTIFICATIONS, MKY_SEARCH,
            BS_HOME_TIMELINE, BS_USER_POSTS, BS_LIST, BS_FEED, BS_NOTIFICATIONS, BS_SEARCH,
        )

        /**
         * Reads the stored name back; an unknown name throws IllegalArgumentException.
         */
        @JvmStatic
        fun fromString(text: String): PaneType = valueOf(text)
    }
}
