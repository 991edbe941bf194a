/*
 * Maps each pane type to its tab key, default page title, icon and DB-storable flag, each through
 * a small PaneInfoProperty class. Most types are one-line subclasses of shared bases that take
 * their differences as constructor arguments: a fixed key and title, a prefix plus an id read from
 * PaneParam, a prefix plus the search name, or a prefix plus the user and instance. The user
 * timeline panes build their key and their title from the user-tweet mode through two shared
 * helpers, and both helpers single out the same two modes. Callers pass a PaneInfo, and the code
 * reads only pi.param plus, for the owner check, pi.accountIdWIN. Every field is a val set at
 * construction, so an instance can be shared between panes.
 */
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
    /**
     * A non-null key becomes the whole tab key unchanged, so "tw2_timeline" gives
     * TabKey("tw2_timeline") for every pane of that type, whatever its params.
     */
    override fun tabKey(pi: PaneInfo): TabKey? = key?.let { TabKey(it) }

    /**
     * The title comes only from the resource id; pi is ignored.
     */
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
    /**
     * Each named item has its own key, so every subclass is DB-storable without a constructor
     * flag.
     */
    override val isDBStorableType = true

    /**
     * The prefix is joined directly to the id, so the prefix must carry its own separator: "list_"
     * with list id 123 gives "list_123". For BS_LIST a null listUri maps to "", which leaves the
     * bare key "bs_list_".
     */
    override fun tabKey(pi: PaneInfo) = TabKey(keyPrefix + id(pi.param))

    /**
     * An empty name counts the same as a null one and falls back to the generic title, so a blank
     * tab title never shows.
     */
    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String =
        name(pi.param)?.takeIf { it.isNotEmpty() } ?: context.getString(titleId)

    /**
     * The icon is fixed per subclass and does not depend on pi.
     */
    override fun getIconId(pi: PaneInfo?): Icon = icon
}

/**
 * A saved search: "<prefix><search name>" as key (none without a search name), titled with the
 * custom tab name or the search name.
 */
open class SearchPaneInfoProperty(private val keyPrefix: String) : PaneInfoProperty {
    override val isDBStorableType = true

    /**
     * Only a null search name gives no key. An empty one still yields a key equal to the bare
     * prefix, such as "search_".
     */
    override fun tabKey(pi: PaneInfo): TabKey? = pi.param.searchName?.let { TabKey(keyPrefix + it) }

    /**
     * The checks run in order, so a custom tab name hides the search name entirely.
     */
    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        val customTabName = pi.param.customTabName
        val searchName = pi.param.searchName
        return when {
            !customTabName.isNullOrEmpty() -> customTabName
            // For search name "cats" the title is the search label followed by "(cats)", with no
            // space between them.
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
    /**
     * Each user and mode gets its own key, so these panes are always DB-storable.
     */
    override val isDBStorableType = true

    /**
     * Without a screenNameWIN the key falls back to the prefix alone, so all such panes of one
     * type share it.
     */
    override fun tabKey(pi: PaneInfo): TabKey {
        val win = pi.param.screenNameWIN
        // Screen name and instance both go into the key, so the same name on two instances keeps
        // separate keys: "mst_user_toots" for alice on inst gives "mst_user_toots_alice_inst".
        val base = if (win == null) keyPrefix else "${keyPrefix}_${win.screenName}_${win.instanceName}"
        // The mode suffix comes last: TweetsOnly turns the key above into
        // "mst_user_toots_alice_inst_exclude_replies", and Media with no user gives
        // "mst_user_toots_media".
        return TabKey(base + userTweetModeSuffix(pi.param.userTweetMode))
    }

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        // With no user to name, the generic title is returned and the mode is ignored.
        val win = pi.param.screenNameWIN ?: return context.getString(titleId)
        // titleOfUser supplies the user part of the title, and userOnUserTootsDeck picks between
        // the bare mode label and the user with the mode in parentheses.
        return userTimelineTitle(context, pi, PaneInfoPropertyCollection.titleOfUser(win, pi), pi.param.userOnUserTootsDeck)
    }

    override fun getIconId(pi: PaneInfo?): Icon = EntypoIcon.USER
}

/**
 * Shared by the Twitter and Fediverse user timeline keys, so both use the same suffix for a given
 * mode.
 */
internal fun userTweetModeSuffix(mode: PaneParam.UserTweetMode): String = when (mode) {
    // Any mode besides TweetsOnly and Media adds nothing, so the default mode keeps the plain key.
    PaneParam.UserTweetMode.TweetsOnly -> "_exclude_replies"
    PaneParam.UserTweetMode.Media -> "_media"
    else -> ""
}

/**
 * On a user's own deck the title names only the mode; elsewhere the user comes first and the mode
 * follows in parentheses.
 */
internal fun userTimelineTitle(context: Context, pi: PaneInfo, userTitle: String, onUserDeck: Boolean): String {
    // Only Media and TweetsOnly change the title; any other mode returns userTitle whatever
    // onUserDeck is.
    return when (pi.param.userTweetMode) {
        PaneParam.UserTweetMode.Media ->
            if (onUserDeck) context.getString(R.string.pane_name_media)
            else userTitle + "(" + context.getString(R.string.pane_name_media) + ")"
        // Off the user's deck this uses the only-posts menu label, not the posts label shown on
        // the deck: "@bob" becomes "@bob(" + that label + ")".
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
    /**
     * No key and not DB-storable; the title is the only thing that varies between panes.
     */
    override val isDBStorableType = false

    override fun tabKey(pi: PaneInfo): TabKey? = null

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        val screenName: ScreenNameWIN? = pi.param.screenNameWIN
        // With no account id on the pane, the check compares against the main account.
        val accountIdWIN = pi.accountIdWIN.orMainAccountIdWIN()
        // Both the raw id and the instance must match. A null screenNameWIN compares null against
        // the account's instance name.
        val isOwner = pi.param.userId == accountIdWIN.accountId.rawValue &&
            screenName?.instanceName == accountIdWIN.instanceName
        return if (isOwner) {
            // The owner's title carries no name.
            context.getString(if (follow) R.string.profile_follows else R.string.profile_followers)
        } else {
            // Only the bare screenName field is formatted in, and it is null when screenNameWIN is
            // null.
            context.getString(if (follow) R.string.pane_name_follow else R.string.pane_name_follower, screenName?.screenName)
        }
    }

    /**
     * The follows and followers panes share one icon.
     */
    override fun getIconId(pi: PaneInfo?): Icon = EntypoIcon.USERS
}

// TW2_HOME_TIMELINE
class PaneInfoPropertyTw2HomeTimeline : FixedPaneInfoProperty("tw2_timeline", R.string.pane_name_home, EntypoIcon.HOME, true)

// TW_SEARCH_EDITION_HOME
class PaneInfoPropertyTwSearchEditionHome :
    FixedPaneInfoProperty("search_edition_home", R.string.pane_name_search_edition_home, EntypoIcon.HOME, true)

// MKY_REPLY
class PaneInfoPropertyMkyReply : FixedPaneInfoProperty("mky_reply", R.string.pane_name_reply, EntypoIcon.REPLY, true)

// TW_LIKE: "favorite" for the account's own likes, "favorite_<screen name>" for another user's.
class PaneInfoPropertyTwLike : PaneInfoProperty {
    override val isDBStorableType = true

    /**
     * The account's own likes share the single key "favorite"; another user's likes are keyed per
     * screen name, for example "favorite_bob".
     */
    override fun tabKey(pi: PaneInfo): TabKey {
        val screenName = pi.param.screenName ?: return TabKey("favorite")
        return TabKey("favorite_$screenName")
    }

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        // The resource id passes through FavLikeSelector.favOrLike before lookup, so the label and
        // the icon below come from the same selector.
        val title = context.getString(FavLikeSelector.favOrLike(R.string.pane_name_favorite_favorite))
        val screenName = pi.param.screenName ?: return title
        // For bob the title is the label followed by "(@bob)".
        return "$title(@$screenName)"
    }

    override fun getIconId(pi: PaneInfo?): Icon = FavLikeSelector.likeIcon
}

// TW_BOOKMARK
class PaneInfoPropertyTwBookmark : FixedPaneInfoProperty("bookmark", R.string.pane_name_bookmark, EntypoIcon.BOOKMARK, true)

// TW_RT_OF_ME
class PaneInfoPropertyTwRtOfMe : FixedPaneInfoProperty("rt_of_me", R.string.pane_name_rt_of_me, EntypoIcon.RETWEET, true)

// TW_USER_TWEET: "mytweet" / "mytweet_<screen name>", titled "@<screen name>".
class PaneInfoPropertyTwUserTweet : PaneInfoProperty {
    /**
     * Unlike TW_LIKE, every mode gets its own key here, through the suffix added in tabKey.
     */
    override val isDBStorableType = true

    override fun tabKey(pi: PaneInfo): TabKey {
        // makeMytweetTabKey gives the base key from the screen name, and the mode suffix is
        // appended to its value, so Media gives that value followed by "_media".
        val key = TabKey.makeMytweetTabKey(pi.param.screenName)
        return TabKey(key.value + userTweetModeSuffix(pi.param.userTweetMode))
    }

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        val screenName = pi.param.screenName ?: return context.getString(R.string.pane_name_mytweet)
        // onUserDeck is always false, so the mode always appears in parentheses after "@<screen
        // name>".
        return userTimelineTitle(context, pi, "@$screenName", false)
    }

    override fun getIconId(pi: PaneInfo?): Icon = EntypoIcon.USER
}

// MST_USER_TOOTS
class PaneInfoPropertyMstUserToots : UserTimelinePaneInfoProperty("mst_user_toots", R.string.pane_name_toots)

// MKY_USER_NOTES
class PaneInfoPropertyMkyUserNotes : UserTimelinePaneInfoProperty("mky_user_notes", R.string.pane_name_notes)

// TW_LIST
class PaneInfoPropertyTwList : NamedItemPaneInfoProperty(
    "list_", { it.listIdAsLong.toString() }, { it.listName }, R.string.pane_name_lists, TPIcons.listIcon
)

// MST_LIST
class PaneInfoPropertyMstList : NamedItemPaneInfoProperty(
    "mst_list_", { it.listIdAsString }, { it.listName }, R.string.pane_name_lists, TPIcons.listIcon
)

// MKY_LIST
class PaneInfoPropertyMkyList : NamedItemPaneInfoProperty(
    "mky_list_", { it.listIdAsString }, { it.listName }, R.string.pane_name_lists, TPIcons.listIcon
)

// BS_LIST
class PaneInfoPropertyBsList : NamedItemPaneInfoProperty(
    "bs_list_", { it.listUri ?: "" }, { it.listName }, R.string.pane_name_lists, TPIcons.listIcon
)

// MKY_CHANNEL
class PaneInfoPropertyMkyChannel : NamedItemPaneInfoProperty(
    "mky_channel_", { it.channelId }, { it.channelName }, R.string.pane_name_channel, TPIcons.channelIcon
)

// MKY_ANTENNA
class PaneInfoPropertyMkyAntenna : NamedItemPaneInfoProperty(
    "mky_antenna_", { it.antennaId }, { it.antennaName }, R.string.pane_name_antenna, EntypoIcon.RSS
)

// MKY_CLIP
class PaneInfoPropertyMkyClip : NamedItemPaneInfoProperty(
    "mky_clip_", { it.clipId }, { it.clipName }, R.string.pane_name_clip, TPIcons.clipIcon
)

// MST_EMOJI_REACTIONS
class PaneInfoPropertyMstEmojiReactions :
    FixedPaneInfoProperty("mst_emoji_reactions", R.string.pane_name_emoji_reactions, EntypoIcon.STAR_EMPTY, true)

// MST_PERSONAL_TIMELINE
class PaneInfoPropertyMstPersonalTimeline :
    FixedPaneInfoProperty("mst_personal_timeline", R.string.pane_name_personal_timeline, TPIcons.personalIcon, true)

// MKY_EMOJI_REACTIONS
class PaneInfoPropertyMkyEmojiReactions :
    FixedPaneInfoProperty("mky_emoji_reactions", R.string.pane_name_emoji_reactions, EntypoIcon.STAR_EMPTY, true)

// TW_LISTS: "lists" for the account's own lists, "lists_<screen name>" for another user's.
class PaneInfoPropertyTwLists : PaneInfoProperty {
    // Not DB-storable, even though the key still varies by screen name.
    override val isDBStorableType = false

    override fun tabKey(pi: PaneInfo): TabKey {
        val screenName = pi.param.screenName ?: return TabKey("lists")
        return TabKey("lists_$screenName")
    }

    // The title stays the same whether the lists are the account's own or another user's.
    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String = context.getString(R.string.pane_name_lists)

    override fun getIconId(pi: PaneInfo?): Icon = EntypoIcon.LIST
}

// MST_LISTS
class PaneInfoPropertyMstLists : FixedPaneInfoProperty("mst_lists", R.string.pane_name_lists, EntypoIcon.LIST, false)

// MKY_LISTS
class PaneInfoPropertyMkyLists : FixedPaneInfoProperty("mky_lists", R.string.pane_name_lists, EntypoIcon.LIST, false)

// MKY_CHANNELS
class PaneInfoPropertyMkyChannels : FixedPaneInfoProperty("mky_channels", R.string.pane_name_channels, TPIcons.channelIcon, false)

// MKY_ANTENNAS
class PaneInfoPropertyMkyAntennas : FixedPaneInfoProperty("mky_antennas", R.string.pane_name_antennas, EntypoIcon.RSS, false)

// MKY_CLIPS
class PaneInfoPropertyMkyClips : FixedPaneInfoProperty("mky_clips", R.string.pane_name_clips, TPIcons.clipIcon, false)

// TW_LISTS_MEMBERSHIPS
class PaneInfoPropertyTwListsMemberships :
    FixedPaneInfoProperty("lists_memberships", R.string.pane_name_lists_memberships, EntypoIcon.LIST, false)

// TW_SEARCH
class PaneInfoPropertyTwSearch : SearchPaneInfoProperty("search_")

// MST_SEARCH
class PaneInfoPropertyMstSearch : SearchPaneInfoProperty("mst_search_")

// MKY_SEARCH
class PaneInfoPropertyMkySearch : SearchPaneInfoProperty("mky_search_")

// BS_SEARCH
class PaneInfoPropertyBsSearch : SearchPaneInfoProperty("bs_search_")

// BS_SEARCH_USER
class PaneInfoPropertyBsSearchUser : FixedPaneInfoProperty(null, R.string.pane_name_search_user, EntypoIcon.SEARCH, false)

// TW_PROFILE
class PaneInfoPropertyTwProfile : FixedPaneInfoProperty(null, R.string.pane_name_profile, EntypoIcon.USER, false)

// TAI_FOLLOW
class PaneInfoPropertyTaiFollow : FediverseFollowPaneInfoProperty(true)

// TAI_FOLLOWER
class PaneInfoPropertyTaiFollower : FediverseFollowPaneInfoProperty(false)

// BS_KNOWN_FOLLOWER
class PaneInfoPropertyBsKnownFollower :
    FixedPaneInfoProperty(null, R.string.pane_name_known_followers, EntypoIcon.USERS, false)

// TW_LIST_MEMBER
class PaneInfoPropertyTwListMember : FixedPaneInfoProperty(null, R.string.pane_name_list_member, EntypoIcon.USERS, false)

// MST_LIST_MEMBER
class PaneInfoPropertyMstListMember : FixedPaneInfoProperty(null, R.string.pane_name_list_member, EntypoIcon.USERS, false)

// MKY_LIST_MEMBER
class PaneInfoPropertyMkyListMember : FixedPaneInfoProperty(null, R.string.pane_name_list_member, EntypoIcon.USERS, false)

// TW_LIST_SUBSCRIBERS
class PaneInfoPropertyTwListSubscribers : FixedPaneInfoProperty(null, R.string.pane_name_list_subscribers, EntypoIcon.USERS, false)

// TW_COLOR_LABEL_MEMBER: titled with the color label's name.
class PaneInfoPropertyTwColorLabelMember : PaneInfoProperty {
    // No key, so panes of this type are not told apart by key.
    override val isDBStorableType = false

    override fun tabKey(pi: PaneInfo): TabKey? = null

    // A null colorName gives an empty title rather than a fallback resource.
    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String = pi.param.colorName ?: ""

    // This shares the users icon with the follow and member panes.
    override fun getIconId(pi: PaneInfo?): Icon = EntypoIcon.USERS
}

// TW_BLOCKS, MST_BLOCKS, MKY_BLOCKS
class PaneInfoPropertyBlocks : FixedPaneInfoProperty(null, R.string.pane_name_blocks, TPIcons.blockIcon, false)

// MST_FOLLOW_REQUESTS
class PaneInfoPropertyMstFollowRequests :
    FixedPaneInfoProperty(null, R.string.pane_name_follow_requests, EntypoIcon.ADD_USER, false)

// MKY_FOLLOW_REQUESTS
class PaneInfoPropertyMkyFollowRequests :
    FixedPaneInfoProperty(null, R.string.pane_name_follow_requests, EntypoIcon.ADD_USER, false)

// MST_SUGGESTED_USERS
class PaneInfoPropertyMstSuggestedUsers :
    FixedPaneInfoProperty(null, R.string.pane_name_suggested_users, EntypoIcon.USERS, false)

// MKY_SUGGESTED_USERS
class PaneInfoPropertyMkySuggestedUsers :
    FixedPaneInfoProperty(null, R.string.pane_name_suggested_users, EntypoIcon.USERS, false)

// TW_SEARCH_USER
class PaneInfoPropertyTwSearchUser : FixedPaneInfoProperty(null, R.string.pane_name_search_user, EntypoIcon.SEARCH, false)

// MKY_SEARCH_USER
class PaneInfoPropertyMkySearchUser : FixedPaneInfoProperty(null, R.string.pane_name_search_user, EntypoIcon.SEARCH, false)

// MST_SEARCH_USER
class PaneInfoPropertyMstSearchUser : FixedPaneInfoProperty(null, R.string.pane_name_search_user, EntypoIcon.SEARCH, false)

// MST_HOME_TIMELINE
class PaneInfoPropertyMstHomeTimeline : FixedPaneInfoProperty("mst_home_timeline", R.string.pane_name_home, EntypoIcon.HOME, true)

// MKY_HOME_TIMELINE
class PaneInfoPropertyMkyHomeTimeline : FixedPaneInfoProperty("mky_home_timeline", R.string.pane_name_home, EntypoIcon.HOME, true)

// MKY_LOCAL_TIMELINE
class PaneInfoPropertyMkyLocalTimeline :
    FixedPaneInfoProperty("mky_local_timeline", R.string.pane_name_local_timeline, EntypoIcon.USERS, true)

// MKY_GLOBAL_TIMELINE
class PaneInfoPropertyMkyGlobalTimeline :
    FixedPaneInfoProperty("mky_global_timeline", R.string.pane_name_global_timeline, EntypoIcon.GLOBE, true)

// MKY_SOCIAL_TIMELINE
class PaneInfoPropertyMkySocialTimeline :
    FixedPaneInfoProperty("mky_social_timeline", R.string.pane_name_social_timeline, EntypoIcon.SHARE, true)

// MST_TREND
class PaneInfoPropertyMstTrend : FixedPaneInfoProperty(null, R.string.pane_name_trend, EntypoIcon.LINE_GRAPH, false)

// MKY_TREND
class PaneInfoPropertyMkyTrend : FixedPaneInfoProperty(null, R.string.pane_name_trend, EntypoIcon.LINE_GRAPH, false)

// MST_FAVORITE
class PaneInfoPropertyMstFavorite :
    FixedPaneInfoProperty("mst_favorite", R.string.pane_name_favorite_favorite, EntypoIcon.STAR, true)

// MKY_FAVORITE
class PaneInfoPropertyMkyFavorite :
    FixedPaneInfoProperty("mky_favorite", R.string.pane_name_favorite_favorite, EntypoIcon.STAR, true)

// MST_BOOKMARK
class PaneInfoPropertyMstBookmark : FixedPaneInfoProperty("mst_bookmark", R.string.pane_name_bookmark, EntypoIcon.BOOKMARK, true)

// MST_PROFILE
class PaneInfoPropertyMstProfile : FixedPaneInfoProperty(null, R.string.pane_name_profile, EntypoIcon.USER, false)

// MKY_PROFILE
class PaneInfoPropertyMkyProfile : FixedPaneInfoProperty(null, R.string.pane_name_profile, EntypoIcon.USER, false)

// MST_USER_PINNED_TOOTS
class PaneInfoPropertyMstUserPinnedToots : FixedPaneInfoProperty(null, R.string.pane_name_pinned_toots, EntypoIcon.PIN, false)

// MKY_USER_PINNED_NOTES
class PaneInfoPropertyMkyUserPinnedNotes : FixedPaneInfoProperty(null, R.string.pane_name_pinned_notes, EntypoIcon.PIN, false)

// MST_NOTIFICATIONS
class PaneInfoPropertyMstNotifications :
    FixedPaneInfoProperty("mst_notifications", R.string.pane_name_notifications, EntypoIcon.BELL, true)

// MKY_NOTIFICATIONS (the key the database's Misskey notification clean-up looks for)
class PaneInfoPropertyMkyNotifications :
    FixedPaneInfoProperty("mky_notifications", R.string.pane_name_notifications, EntypoIcon.BELL, true)

// MST_DM_THREAD_LIST
class PaneInfoPropertyMstDmThreadList :
    FixedPaneInfoProperty("mst_dm_thread_list", R.string.pane_name_thread_list, EntypoIcon.MAIL, true)

// MST_LOCAL_TIMELINE
class PaneInfoPropertyMstLocalTimeline :
    FixedPaneInfoProperty("mst_local_timeline", R.string.pane_name_local_timeline, EntypoIcon.USERS, true)

// MST_PUBLIC_TIMELINE
class PaneInfoPropertyMstPublicTimeline :
    FixedPaneInfoProperty("mst_public_timeline", R.string.pane_name_global_timeline, EntypoIcon.GLOBE, true)

// BS_HOME_TIMELINE
class PaneInfoPropertyBsHomeTimeline : FixedPaneInfoProperty("bs_home_timeline", R.string.pane_name_home, EntypoIcon.HOME, true)

// TAI_PROFILE
class PaneInfoPropertyTaiProfile : FixedPaneInfoProperty(null, R.string.pane_name_profile, EntypoIcon.USER, false)

// TAI_USER_TAIITSU: the posts of one user, keyed by user.
class PaneInfoPropertyTaiUserTaiitsu : PaneInfoProperty {
    // Not DB-storable, even though every pane has a key.
    override val isDBStorableType = false

    override fun tabKey(pi: PaneInfo): TabKey {
        // With no user the key is the bare "tai_user"; there is no mode suffix in any case.
        val win = pi.param.screenNameWIN ?: return TabKey("tai_user")
        // Alice on inst gives "tai_user_alice_inst", the same shape as the Fediverse user timeline
        // keys but with its own prefix.
        return TabKey("tai_user_${win.screenName}_${win.instanceName}")
    }

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        // The generic title appears only when there is no user.
        val win = pi.param.screenNameWIN ?: return context.getString(R.string.pane_name_taiitsu)
        // The user part alone is the title, with no mode label and no deck handling.
        return PaneInfoPropertyCollection.titleOfUser(win, pi)
    }

    // This shares the single-user icon with the other user timeline panes.
    override fun getIconId(pi: PaneInfo?): Icon = EntypoIcon.USER
}

// TAI_HOME_TIMELINE
class PaneInfoPropertyTaiHomeTimeline : FixedPaneInfoProperty("tai_home_timeline", R.string.pane_name_home, EntypoIcon.HOME, false)

// TAI_NOTIFICATIONS
class PaneInfoPropertyTaiNotifications :
    FixedPaneInfoProperty("tai_notifications", R.string.pane_name_notifications, EntypoIcon.BELL, false)

// TAI_REPLY
class PaneInfoPropertyTaiReply : FixedPaneInfoProperty("tai_reply", R.string.pane_name_reply, EntypoIcon.REPLY, false)

// TAI_PUBLIC_TIMELINE
class PaneInfoPropertyTaiPublicTimeline :
    FixedPaneInfoProperty("tai_public_timeline", R.string.pane_name_tai_public_timeline, EntypoIcon.GLOBE, false)
