/*
 * Holds the mutable per-tab settings behind a PaneInfo, one property per feature: search, list,
 * channel, antenna, feed, clip, user timeline, and reply or repost filtering. It also defines two
 * enums whose raw strings are the stored form. Both parsers fall back to a default instead of
 * throwing, so missing or unrecognized stored text still yields a usable mode.
 */
package com.fennoria.domain

interface PaneParam {
    var title: String?
    var customTabName: String?

    fun deleteColor()
    var colorId: Long
    var colorName: String?
    var color: TPColor
    var searchName: String?
    var searchQuery: String?
    var searchId: Long
    var initialSearchText: String?
    var searchAroundTweetsMode: Boolean
    var autoSearchReplyTweets: Boolean
    var userOnUserTootsDeck: Boolean
    var userOnUserPostsDeck: Boolean
    var hideRepliesByUnfollowed: Boolean
    var hideRepliesByLikeCount: Int
    var retweetDisabled: Boolean
    var searchTargetStatusIdLong: Long
    var searchTargetStatusIdString: String?
    var listIdAsLong: Long
    var listIdAsString: String
    var listName: String?
    var listUri: String?
    var channelId: String
    var channelName: String?
    var userTweetMode: UserTweetMode
    var withReplies: Boolean
    val isUserTweetMediaTab: Boolean
    var convoId: String
    var convoName: String
    var antennaId: String
    var antennaName: String?
    var statusId: String?
    var userId: String
    var screenName: ScreenName?
    var screenNameWIN: ScreenNameWIN?
    var feedName: String
    var feedUri: String
    var postUri: String?
    var clipId: String
    var clipName: String?
    var excludeChannelNotes: Boolean
    var blueskyHideRepostMode: BlueskyHideRepostMode

    enum class UserTweetMode(val rawValue: String) {
        TweetsWithReplies("TweetsWithReplies"),
        TweetsOnly("TweetsOnly"),
        Media("Media"),
        Video("Video"),
        Other("Other");

        companion object {
            /**
             * Matches the exact, case-sensitive rawValue. Null or unrecognized text such as
             * "media" returns Other rather than failing.
             */
            fun fromValue(mode: String?): UserTweetMode {
                return UserTweetMode.entries.firstOrNull { it.rawValue == mode } ?: Other
            }
        }
    }

    enum class BlueskyHideRepostMode(val rawValue: String) {
        Hide("Hide"),
        Fold("Fold"),
        Show("Show");

        companion object {
            /**
             * Null or any string that matches no rawValue returns Fold, so a tab with no valid
             * stored value folds reposts.
             */
            fun fromRawValue(mode: String?): BlueskyHideRepostMode {
                return entries.firstOrNull { it.rawValue == mode } ?: Fold
            }
        }
    }
}
