package com.fennoria.core

import android.content.Context
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneParam
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TPIcons
import com.fennoria.domain.TabKey
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.shared_core.util.orMainAccountIdWIN

/**
 * The pane types of PaneInfoPropertyCollection that have no file of their own. A pane whose key,
 * title and icon don't depend on its params is a FixedPaneInfoProperty; a null key means the pane
 * keeps no records of its own.
 */
open class FixedPaneInfoProperty(
    private val key: String?,
    private val titleId: Int,
    private val icon: Icon,
    override val isDBStorableType: Boolean,
) : PaneInfoProperty {
    override fun tabKey(pi: PaneInfo): TabKey? = key?.let { TabKey(it) }

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String = context.getString(titleId)

    override fun getIconId(pi: PaneInfo?): Icon = icon
}

/**
 * A named list, channel, antenna or clip: one key per id, titled with its name (or the generic
 * title while the name is unknown).
 */
open class NamedItemPaneInfoProperty(
    private val keyPrefix: String,
    private val id: (PaneParam) -> String,
    private val name: (PaneParam) -> String?,
    private val titleId: Int,
    private val icon: Icon,
) : PaneInfoProperty {
    override val isDBStorableType = true

    override fun tabKey(pi: PaneInfo) = TabKey(keyPrefix + id(pi.param))

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String =
        name(pi.param)?.takeIf { it.isNotEmpty() } ?: context.getString(titleId)

    override fun getIconId(pi: PaneInfo?): Icon = icon
}

/**
 * A saved search: "<prefix><search name>" as key (none without a search name), titled with the
 * custom tab name or the search name.
 */
open class SearchPaneInfoProperty(private val keyPrefix: String) : PaneInfoProperty {
    override val isDBStorableType = true

    override fun tabKey(pi: PaneInfo): TabKey? = pi.param.searchName?.let { TabKey(keyPrefix + it) }

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        val customTabName = pi.param.customTabName
        val searchName = pi.param.searchName
        return when {
            !customTabName.isNullOrEmpty() -> customTabName
            !searchName.isNullOrEmpty() -> "${context.getString(R.string.pane_name_search)}($searchName)"
            else -> context.getString(R.string.pane_name_search)
        }
    }

    override fun getIconId(pi: PaneInfo?): Icon = EntypoIcon.SEARCH
}

/**
 * The posts of one user on a Fediverse service: keyed by user and instance, with a suffix for the
 * replies-excluded and media modes, as the Bluesky user posts pane does.
 */
open class UserTimelinePaneInfoProperty(
    private val keyPrefix: String,
    private val titleId: Int,
) : PaneInfoProperty {
    override val isDBStorableType = true

    override fun tabKey(pi: PaneInfo): TabKey {
        val win = pi.param.screenNameWIN
        val base = if (win == null) keyPrefix else "${keyPrefix}_${win.screenName}_${win.instanceName}"
        return TabKey(base + userTweetModeSuffix(pi.param.userTweetMode))
    }

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        val win = pi.param.screenNameWIN ?: return context.getString(titleId)
        return userTimelineTitle(context, pi, PaneInfoPropertyCollection.titleOfUser(win, pi), pi.param.userOnUserTootsDeck)
    }

    override fun getIconId(pi: PaneInfo?): Icon = EntypoIcon.USER
}

internal fun userTweetModeSuffix(mode: PaneParam.UserTweetMode): String = when (mode) {
    PaneParam.UserTweetMode.TweetsOnly -> "_exclude_replies"
    PaneParam.UserTweetMode.Media -> "_media"
    else -> ""
}

/**
 * On a user's own deck the title names only the mode; elsewhere the user comes first and the mode
 * follows in parentheses.
 */
internal fun userTimelineTitle(context: Context, pi: PaneInfo, userTitle: String, onUserDeck: Boolean): String {
    return when (pi.param.userTweetMode) {
        PaneParam.UserTweetMode.Media ->
            if (onUserDeck) context.getString(R.string.pane_name_media)
            else userTitle + "(" + context.getString(R.string.pane_name_media) + ")"
        PaneParam.UserTweetMode.TweetsOnly ->
            if (onUserDeck) context.getString(R.string.pane_name_posts)
            else userTitle + "(" + context.getString(R.string.menu_user_posts_only_posts) + ")"
        else -> userTitle
    }
}

/**
 * Follows or followers of a user by screen name with instance: the account's own list gets the
 * plain profile label.
 */
open class FediverseFollowPaneInfoProperty(private val follow: Boolean) : PaneInfoProperty {
    override val isDBStorableType = false

    override fun tabKey(pi: PaneInfo): TabKey? = null

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        val screenName: ScreenNameWIN? = pi.param.screenNameWIN
        val accountIdWIN = pi.accountIdWIN.orMainAccountIdWIN()
        val isOwner = pi.param.userId == accountIdWIN.accountId.rawValue &&
            screenName?.instanceName == accountIdWIN.instanceName
        return if (isOwner) {
            context.getString(if (follow) R.string.profile_follows else R.string.profile_followers)
        } else {
            context.getString(if (follow) R.string.pane_name_follow else R.string.pane_name_follower, screenName?.screenName)
        }
    }

    override fun getIconId(pi: PaneInfo?): Icon = EntypoIcon.USERS
}

// TW2_HOME_TIMELINE
class PaneInfoProperty2 : FixedPaneInfoProperty("tw2_timeline", R.string.pane_name_home, EntypoIcon.HOME, true)

// TW_SEARCH_EDITION_HOME
class PaneInfoProperty3 :
    FixedPaneInfoProperty("search_edition_home", R.string.pane_name_search_edition_home, EntypoIcon.HOME, true)

// MKY_REPLY
class PaneInfoProperty6 : FixedPaneInfoProperty("mky_reply", R.string.pane_name_reply, EntypoIcon.REPLY, true)

// TW_LIKE: "favorite" for the account's own likes, "favorite_<screen name>" for another user's.
class PaneInfoProperty7 : PaneInfoProperty {
    override val isDBStorableType = true

    override fun tabKey(pi: PaneInfo): TabKey {
        val screenName = pi.param.screenName ?: return TabKey("favorite")
        return TabKey("favorite_$screenName")
    }

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        val title = context.getString(FavLikeSelector.favOrLike(R.string.pane_name_favorite_favorite))
        val screenName = pi.param.screenName ?: return title
        return "$title(@$screenName)"
    }

    override fun getIconId(pi: PaneInfo?): Icon = FavLikeSelector.likeIcon
}

// TW_BOOKMARK
class PaneInfoProperty8 : FixedPaneInfoProperty("bookmark", R.string.pane_name_bookmark, EntypoIcon.BOOKMARK, true)

// TW_RT_OF_ME
class PaneInfoProperty11 : FixedPaneInfoProperty("rt_of_me", R.string.pane_name_rt_of_me, EntypoIcon.RETWEET, true)

// TW_USER_TWEET: "mytweet" / "mytweet_<screen name>", titled "@<screen name>".
class PaneInfoProperty12 : PaneInfoProperty {
    override val isDBStorableType = true

    override fun tabKey(pi: PaneInfo): TabKey {
        val key = TabKey.makeMytweetTabKey(pi.param.screenName)
        return TabKey(key.value + userTweetModeSuffix(pi.param.userTweetMode))
    }

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        val screenName = pi.param.screenName ?: return context.getString(R.string.pane_name_mytweet)
        return userTimelineTitle(context, pi, "@$screenName", false)
    }

    override fun getIconId(pi: PaneInfo?): Icon = EntypoIcon.USER
}

// MST_USER_TOOTS
class PaneInfoProperty13 : UserTimelinePaneInfoProperty("mst_user_toots", R.string.pane_name_toots)

// MKY_USER_NOTES
class PaneInfoProperty14 : UserTimelinePaneInfoProperty("mky_user_notes", R.string.pane_name_notes)

// TW_LIST
class PaneInfoProperty15 : NamedItemPaneInfoProperty(
    "list_", { it.listIdAsLong.toString() }, { it.listName }, R.string.pane_name_lists, TPIcons.listIcon
)

// MST_LIST
class PaneInfoProperty16 : NamedItemPaneInfoProperty(
    "mst_list_", { it.listIdAsString }, { it.listName }, R.string.pane_name_lists, TPIcons.listIcon
)

// MKY_LIST
class PaneInfoProperty17 : NamedItemPaneInfoProperty(
    "mky_list_", { it.listIdAsString }, { it.listName }, R.string.pane_name_lists, TPIcons.listIcon
)

// BS_LIST
class PaneInfoProperty18 : NamedItemPaneInfoProperty(
    "bs_list_", { it.listUri ?: "" }, { it.listName }, R.string.pane_name_lists, TPIcons.listIcon
)

// MKY_CHANNEL
class PaneInfoProperty19 : NamedItemPaneInfoProperty(
    "mky_channel_", { it.channelId }, { it.channelName }, R.string.pane_name_channel, TPIcons.channelIcon
)

// MKY_ANTENNA
class PaneInfoProperty20 : NamedItemPaneInfoProperty(
    "mky_antenna_", { it.antennaId }, { it.antennaName }, R.string.pane_name_antenna, EntypoIcon.RSS
)

// MKY_CLIP
class PaneInfoProperty21 : NamedItemPaneInfoProperty(
    "mky_clip_", { it.clipId }, { it.clipName }, R.string.pane_name_clip, TPIcons.clipIcon
)

// MST_EMOJI_REACTIONS
class PaneInfoProperty22 :
    FixedPaneInfoProperty("mst_emoji_reactions", R.string.pane_name_emoji_reactions, EntypoIcon.STAR_EMPTY, true)

// MST_PERSONAL_TIMELINE
class PaneInfoProperty23 :
    FixedPaneInfoProperty("mst_personal_timeline", R.string.pane_name_personal_timeline, TPIcons.personalIcon, true)

// MKY_EMOJI_REACTIONS
class PaneInfoProperty24 :
    FixedPaneInfoProperty("mky_emoji_reactions", R.string.pane_name_emoji_reactions, EntypoIcon.STAR_EMPTY, true)

// TW_LISTS: "lists" for the account's own lists, "lists_<screen name>" for another user's.
class PaneInfoProperty25 : PaneInfoProperty {
    override val isDBStorableType = false

    override fun tabKey(pi: PaneInfo): TabKey {
        val screenName = pi.param.screenName ?: return TabKey("lists")
        return TabKey("lists_$screenName")
    }

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String = context.getString(R.string.pane_name_lists)

    override fun getIconId(pi: PaneInfo?): Icon = EntypoIcon.LIST
}

// MST_LISTS
class PaneInfoProperty26 : FixedPaneInfoProperty("mst_lists", R.string.pane_name_lists, EntypoIcon.LIST, false)

// MKY_LISTS
class PaneInfoProperty27 : FixedPaneInfoProperty("mky_lists", R.string.pane_name_lists, EntypoIcon.LIST, false)

// MKY_CHANNELS
class PaneInfoProperty28 : FixedPaneInfoProperty("mky_channels", R.string.pane_name_channels, TPIcons.channelIcon, false)

// MKY_ANTENNAS
class PaneInfoProperty29 : FixedPaneInfoProperty("mky_antennas", R.string.pane_name_antennas, EntypoIcon.RSS, false)

// MKY_CLIPS
class PaneInfoProperty30 : FixedPaneInfoProperty("mky_clips", R.string.pane_name_clips, TPIcons.clipIcon, false)

// TW_LISTS_MEMBERSHIPS
class PaneInfoProperty31 :
    FixedPaneInfoProperty("lists_memberships", R.string.pane_name_lists_memberships, EntypoIcon.LIST, false)

// TW_SEARCH
class PaneInfoProperty32 : SearchPaneInfoProperty("search_")

// MST_SEARCH
class PaneInfoProperty33 : SearchPaneInfoProperty("mst_search_")

// MKY_SEARCH
class PaneInfoProperty34 : SearchPaneInfoProperty("mky_search_")

// BS_SEARCH
class PaneInfoProperty35 : SearchPaneInfoProperty("bs_search_")

// BS_SEARCH_USER
class PaneInfoProperty36 : FixedPaneInfoProperty(null, R.string.pane_name_search_user, EntypoIcon.SEARCH, false)

// TW_PROFILE
class PaneInfoProperty37 : FixedPaneInfoProperty(null, R.string.pane_name_profile, EntypoIcon.USER, false)

// TAI_FOLLOW
class PaneInfoProperty53 : FediverseFollowPaneInfoProperty(true)

// TAI_FOLLOWER
class PaneInfoProperty54 : FediverseFollowPaneInfoProperty(false)

// BS_KNOWN_FOLLOWER
class PaneInfoProperty55 :
    FixedPaneInfoProperty(null, R.string.pane_name_known_followers, EntypoIcon.USERS, false)

// TW_LIST_MEMBER
class PaneInfoProperty56 : FixedPaneInfoProperty(null, R.string.pane_name_list_member, EntypoIcon.USERS, false)

// MST_LIST_MEMBER
class PaneInfoProperty57 : FixedPaneInfoProperty(null, R.string.pane_name_list_member, EntypoIcon.USERS, false)

// MKY_LIST_MEMBER
class PaneInfoProperty58 : FixedPaneInfoProperty(null, R.string.pane_name_list_member, EntypoIcon.USERS, false)

// TW_LIST_SUBSCRIBERS
class PaneInfoProperty59 : FixedPaneInfoProperty(null, R.string.pane_name_list_subscribers, EntypoIcon.USERS, false)

// TW_COLOR_LABEL_MEMBER: titled with the color label's name.
class PaneInfoProperty60 : PaneInfoProperty {
    override val isDBStorableType = false

    override fun tabKey(pi: PaneInfo): TabKey? = null

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String = pi.param.colorName ?: ""

    override fun getIconId(pi: PaneInfo?): Icon = EntypoIcon.USERS
}

// TW_BLOCKS, MST_BLOCKS, MKY_BLOCKS
class PaneInfoProperty61 : FixedPaneInfoProperty(null, R.string.pane_name_blocks, TPIcons.blockIcon, false)

// MST_FOLLOW_REQUESTS
class PaneInfoProperty62 :
    FixedPaneInfoProperty(null, R.string.pane_name_follow_requests, EntypoIcon.ADD_USER, false)

// MKY_FOLLOW_REQUESTS
class PaneInfoProperty63 :
    FixedPaneInfoProperty(null, R.string.pane_name_follow_requests, EntypoIcon.ADD_USER, false)

// MST_SUGGESTED_USERS
class PaneInfoProperty64 :
    FixedPaneInfoProperty(null, R.string.pane_name_suggested_users, EntypoIcon.USERS, false)

// MKY_SUGGESTED_USERS
class PaneInfoProperty65 :
    FixedPaneInfoProperty(null, R.string.pane_name_suggested_users, EntypoIcon.USERS, false)

// TW_SEARCH_USER
class PaneInfoProperty66 : FixedPaneInfoProperty(null, R.string.pane_name_search_user, EntypoIcon.SEARCH, false)

// MKY_SEARCH_USER
class PaneInfoProperty67 : FixedPaneInfoProperty(null, R.string.pane_name_search_user, EntypoIcon.SEARCH, false)

// MST_SEARCH_USER
class PaneInfoProperty68 : FixedPaneInfoProperty(null, R.string.pane_name_search_user, EntypoIcon.SEARCH, false)

// MST_HOME_TIMELINE
class PaneInfoProperty69 : FixedPaneInfoProperty("mst_home_timeline", R.string.pane_name_home, EntypoIcon.HOME, true)

// MKY_HOME_TIMELINE
class PaneInfoProperty70 : FixedPaneInfoProperty("mky_home_timeline", R.string.pane_name_home, EntypoIcon.HOME, true)

// MKY_LOCAL_TIMELINE
class PaneInfoProperty71 :
    FixedPaneInfoProperty("mky_local_timeline", R.string.pane_name_local_timeline, EntypoIcon.USERS, true)

// MKY_GLOBAL_TIMELINE
class PaneInfoProperty72 :
    FixedPaneInfoProperty("mky_global_timeline", R.string.pane_name_global_timeline, EntypoIcon.GLOBE, true)

// MKY_SOCIAL_TIMELINE
class PaneInfoProperty73 :
    FixedPaneInfoProperty("mky_social_timeline", R.string.pane_name_social_timeline, EntypoIcon.SHARE, true)

// MST_TREND
class PaneInfoProperty74 : FixedPaneInfoProperty(null, R.string.pane_name_trend, EntypoIcon.LINE_GRAPH, false)

// MKY_TREND
class PaneInfoProperty75 : FixedPaneInfoProperty(null, R.string.pane_name_trend, EntypoIcon.LINE_GRAPH, false)

// MST_FAVORITE
class PaneInfoProperty76 :
    FixedPaneInfoProperty("mst_favorite", R.string.pane_name_favorite_favorite, EntypoIcon.STAR, true)

// MKY_FAVORITE
class PaneInfoProperty77 :
    FixedPaneInfoProperty("mky_favorite", R.string.pane_name_favorite_favorite, EntypoIcon.STAR, true)

// MST_BOOKMARK
class PaneInfoProperty78 : FixedPaneInfoProperty("mst_bookmark", R.string.pane_name_bookmark, EntypoIcon.BOOKMARK, true)

// MST_PROFILE
class PaneInfoProperty79 : FixedPaneInfoProperty(null, R.string.pane_name_profile, EntypoIcon.USER, false)

// MKY_PROFILE
class PaneInfoProperty80 : FixedPaneInfoProperty(null, R.string.pane_name_profile, EntypoIcon.USER, false)

// MST_USER_PINNED_TOOTS
class PaneInfoProperty81 : FixedPaneInfoProperty(null, R.string.pane_name_pinned_toots, EntypoIcon.PIN, false)

// MKY_USER_PINNED_NOTES
class PaneInfoProperty82 : FixedPaneInfoProperty(null, R.string.pane_name_pinned_notes, EntypoIcon.PIN, false)

// MST_NOTIFICATIONS
class PaneInfoProperty83 :
    FixedPaneInfoProperty("mst_notifications", R.string.pane_name_notifications, EntypoIcon.BELL, true)

// MKY_NOTIFICATIONS (the key the database's Misskey notification clean-up looks for)
class PaneInfoProperty84 :
    FixedPaneInfoProperty("mky_notifications", R.string.pane_name_notifications, EntypoIcon.BELL, true)

// MST_DM_THREAD_LIST
class PaneInfoProperty85 :
    FixedPaneInfoProperty("mst_dm_thread_list", R.string.pane_name_thread_list, EntypoIcon.MAIL, true)

// MST_LOCAL_TIMELINE
class PaneInfoProperty86 :
    FixedPaneInfoProperty("mst_local_timeline", R.string.pane_name_local_timeline, EntypoIcon.USERS, true)

// MST_PUBLIC_TIMELINE
class PaneInfoProperty87 :
    FixedPaneInfoProperty("mst_public_timeline", R.string.pane_name_global_timeline, EntypoIcon.GLOBE, true)

// BS_HOME_TIMELINE
class PaneInfoProperty88 : FixedPaneInfoProperty("bs_home_timeline", R.string.pane_name_home, EntypoIcon.HOME, true)

// TAI_PROFILE
class PaneInfoProperty103 : FixedPaneInfoProperty(null, R.string.pane_name_profile, EntypoIcon.USER, false)

// TAI_USER_TAIITSU: the posts of one user, keyed by user.
class PaneInfoProperty104 : PaneInfoProperty {
    override val isDBStorableType = false

    override fun tabKey(pi: PaneInfo): TabKey {
        val win = pi.param.screenNameWIN ?: return TabKey("tai_user")
        return TabKey("tai_user_${win.screenName}_${win.instanceName}")
    }

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        val win = pi.param.screenNameWIN ?: return context.getString(R.string.pane_name_taiitsu)
        return PaneInfoPropertyCollection.titleOfUser(win, pi)
    }

    override fun getIconId(pi: PaneInfo?): Icon = EntypoIcon.USER
}

// TAI_HOME_TIMELINE
class PaneInfoProperty105 : FixedPaneInfoProperty("tai_home_timeline", R.string.pane_name_home, EntypoIcon.HOME, false)

// TAI_NOTIFICATIONS
class PaneInfoProperty106 :
    FixedPaneInfoProperty("tai_notifications", R.string.pane_name_notifications, EntypoIcon.BELL, false)

// TAI_REPLY
class PaneInfoProperty107 : FixedPaneInfoProperty("tai_reply", R.string.pane_name_reply, EntypoIcon.REPLY, false)

// TAI_PUBLIC_TIMELINE
class PaneInfoProperty108 :
    FixedPaneInfoProperty("tai_public_timeline", R.string.pane_name_tai_public_timeline, EntypoIcon.GLOBE, false)
