/*
 * Maps each PaneType to a PaneInfoProperty that gives a pane's tab key, default title, icon and
 * whether it can be stored in the DB. Each entry is built on first request through get and kept in
 * a HashMap after that. Most types map to their own classes, while a few simple ones are anonymous
 * objects written inline here. The object also builds label text: accountNameIfSpecified adds a
 * marker for a pane bound to a non-main account or a Mastodon instance, and titleOfUser writes a
 * user handle with its instance only when that instance differs from the tab's.
 */
package com.fennoria.core

import android.content.Context
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.di.asAuthInstanceProvider
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TabKey
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.accountAliasOrScreenName
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object PaneInfoPropertyCollection : KoinComponent {
    /**
     * Resolved through Koin on first access, so Koin must be started before titleOfUser runs;
     * accountNameIfSpecified does not use this field and reads the main account from the Context
     * instead.
     */
    private val accountProvider: AccountProvider by inject()

    /**
     * Cache filled by get. Only non-null results are stored, so a type that yields null, such as
     * INVALID, is looked up again through paneInfoProperty on every call.
     */
    private val hash: HashMap<PaneType, PaneInfoProperty> = hashMapOf()

    @Suppress("ComplexMethod", "LongMethod")
    private fun paneInfoProperty(pt: PaneType): PaneInfoProperty? {
        return when (pt) {
            // Uses the fixed TabKey.TW_TIMELINE, so every pane of this type shares one tab key
            // whatever PaneInfo is passed.
            PaneType.TW_HOME_TIMELINE -> object : PaneInfoProperty {
                override fun tabKey(pi: PaneInfo) = TabKey.TW_TIMELINE

                override fun getDefaultPageTitle(context: Context, pi: PaneInfo) =
                    context.getString(R.string.pane_name_timeline)

                override fun getIconId(pi: PaneInfo?): Icon = EntypoIcon.HOME

                override val isDBStorableType: Boolean = true
            }

            PaneType.TW2_HOME_TIMELINE -> PaneInfoPropertyTw2HomeTimeline()
            PaneType.TW_SEARCH_EDITION_HOME -> PaneInfoPropertyTwSearchEditionHome()
            PaneType.TW_REPLY -> PaneInfoPropertyTwReply()
            PaneType.MST_REPLY -> PaneInfoPropertyMstReply()
            PaneType.MKY_REPLY -> PaneInfoPropertyMkyReply()
            PaneType.TW_LIKE -> PaneInfoPropertyTwLike()
            PaneType.TW_BOOKMARK -> PaneInfoPropertyTwBookmark()
            PaneType.TW_QUOTED_TWEETS_OF_USER -> QuotedTweetsPaneInfoProperty()
            PaneType.TW_QUOTED_TWEETS_OF_TWEET -> object : PaneInfoProperty {
                // The key includes the status id so that quoted-tweet panes for different tweets
                // get separate tabs, for example statusId 123 gives "quoted_tweets_of_123".
                override fun tabKey(pi: PaneInfo) =
                    TabKey("quoted_tweets_of_" + pi.param.statusId)

                override fun getDefaultPageTitle(context: Context, pi: PaneInfo) =
                    context.getString(R.string.pane_name_quoted_tweets)

                override fun getIconId(pi: PaneInfo?): Icon = EntypoIcon.CHAT

                override val isDBStorableType: Boolean = true
            }

            PaneType.TW_RT_OF_ME -> PaneInfoPropertyTwRtOfMe()
            PaneType.TW_USER_TWEET -> PaneInfoPropertyTwUserTweet()
            PaneType.MST_USER_TOOTS -> PaneInfoPropertyMstUserToots()
            PaneType.MKY_USER_NOTES -> PaneInfoPropertyMkyUserNotes()
            PaneType.TW_LIST -> PaneInfoPropertyTwList()
            PaneType.MST_LIST -> PaneInfoPropertyMstList()
            PaneType.MKY_LIST -> PaneInfoPropertyMkyList()
            PaneType.BS_LIST -> PaneInfoPropertyBsList()
            PaneType.MKY_CHANNEL -> PaneInfoPropertyMkyChannel()
            PaneType.MKY_ANTENNA -> PaneInfoPropertyMkyAntenna()
            PaneType.MKY_CLIP -> PaneInfoPropertyMkyClip()
            PaneType.MST_EMOJI_REACTIONS -> PaneInfoPropertyMstEmojiReactions()
            PaneType.MST_PERSONAL_TIMELINE -> PaneInfoPropertyMstPersonalTimeline()
            PaneType.MKY_EMOJI_REACTIONS -> PaneInfoPropertyMkyEmojiReactions()
            PaneType.TW_LISTS -> PaneInfoPropertyTwLists()
            PaneType.MST_LISTS -> PaneInfoPropertyMstLists()
            PaneType.MKY_LISTS -> PaneInfoPropertyMkyLists()
            PaneType.MKY_CHANNELS -> PaneInfoPropertyMkyChannels()
            PaneType.MKY_ANTENNAS -> PaneInfoPropertyMkyAntennas()
            PaneType.MKY_CLIPS -> PaneInfoPropertyMkyClips()
            PaneType.TW_LISTS_MEMBERSHIPS -> PaneInfoPropertyTwListsMemberships()
            PaneType.TW_SEARCH -> PaneInfoPropertyTwSearch()
            PaneType.MST_SEARCH -> PaneInfoPropertyMstSearch()
            PaneType.MKY_SEARCH -> PaneInfoPropertyMkySearch()
            PaneType.BS_SEARCH -> PaneInfoPropertyBsSearch()
            PaneType.BS_SEARCH_USER -> PaneInfoPropertyBsSearchUser()
            PaneType.TW_PROFILE -> PaneInfoPropertyTwProfile()
            PaneType.TW2_PROFILE -> PaneInfoPropertyTw2Profile()
            PaneType.TW_TREND -> PaneInfoPropertyTwTrend()
            PaneType.TW_CONVERSATION -> PaneInfoPropertyTwConversation()
            PaneType.MST_CONVERSATION -> PaneInfoPropertyMstConversation()
            PaneType.MKY_CONVERSATION -> PaneInfoPropertyMkyConversation()
            PaneType.BS_CONVERSATION -> PaneInfoPropertyBsConversation()
            PaneType.TW_RT_USERS -> PaneInfoPropertyTwRtUsers()
            PaneType.TW_FOLLOW -> PaneInfoPropertyTwFollow()
            PaneType.TW_FOLLOWER -> PaneInfoPropertyTwFollower()
            PaneType.MST_FOLLOW -> PaneInfoPropertyMstFollow()
            PaneType.MST_FOLLOWER -> PaneInfoPropertyMstFollower()
            PaneType.MKY_FOLLOW -> PaneInfoPropertyMkyFollow()
            PaneType.MKY_FOLLOWER -> PaneInfoPropertyMkyFollower()
            PaneType.BS_FOLLOW -> PaneInfoPropertyBsFollow()
            PaneType.BS_FOLLOWER -> PaneInfoPropertyBsFollower()
            PaneType.TAI_FOLLOW -> PaneInfoPropertyTaiFollow()
            PaneType.TAI_FOLLOWER -> PaneInfoPropertyTaiFollower()
            PaneType.BS_KNOWN_FOLLOWER -> PaneInfoPropertyBsKnownFollower()
            PaneType.TW_LIST_MEMBER -> PaneInfoPropertyTwListMember()
            PaneType.MST_LIST_MEMBER -> PaneInfoPropertyMstListMember()
            PaneType.MKY_LIST_MEMBER -> PaneInfoPropertyMkyListMember()
            PaneType.TW_LIST_SUBSCRIBERS -> PaneInfoPropertyTwListSubscribers()
            PaneType.TW_COLOR_LABEL_MEMBER -> PaneInfoPropertyTwColorLabelMember()
            // The Twitter, Mastodon and Misskey block lists all share one property class.
            PaneType.TW_BLOCKS, PaneType.MST_BLOCKS, PaneType.MKY_BLOCKS -> PaneInfoPropertyBlocks()
            PaneType.MST_FOLLOW_REQUESTS -> PaneInfoPropertyMstFollowRequests()
            PaneType.MKY_FOLLOW_REQUESTS -> PaneInfoPropertyMkyFollowRequests()
            PaneType.MST_SUGGESTED_USERS -> PaneInfoPropertyMstSuggestedUsers()
            PaneType.MKY_SUGGESTED_USERS -> PaneInfoPropertyMkySuggestedUsers()
            PaneType.TW_SEARCH_USER -> PaneInfoPropertyTwSearchUser()
            PaneType.MKY_SEARCH_USER -> PaneInfoPropertyMkySearchUser()
            PaneType.MST_SEARCH_USER -> PaneInfoPropertyMstSearchUser()
            PaneType.MST_HOME_TIMELINE -> PaneInfoPropertyMstHomeTimeline()
            PaneType.MKY_HOME_TIMELINE -> PaneInfoPropertyMkyHomeTimeline()
            PaneType.MKY_LOCAL_TIMELINE -> PaneInfoPropertyMkyLocalTimeline()
            PaneType.MKY_GLOBAL_TIMELINE -> PaneInfoPropertyMkyGlobalTimeline()
            PaneType.MKY_SOCIAL_TIMELINE -> PaneInfoPropertyMkySocialTimeline()
            PaneType.MST_TREND -> PaneInfoPropertyMstTrend()
            PaneType.MKY_TREND -> PaneInfoPropertyMkyTrend()
            PaneType.MST_FAVORITE -> PaneInfoPropertyMstFavorite()
            PaneType.MKY_FAVORITE -> PaneInfoPropertyMkyFavorite()
            PaneType.MST_BOOKMARK -> PaneInfoPropertyMstBookmark()
            PaneType.MST_PROFILE -> PaneInfoPropertyMstProfile()
            PaneType.MKY_PROFILE -> PaneInfoPropertyMkyProfile()
            PaneType.MST_USER_PINNED_TOOTS -> PaneInfoPropertyMstUserPinnedToots()
            PaneType.MKY_USER_PINNED_NOTES -> PaneInfoPropertyMkyUserPinnedNotes()
            PaneType.MST_NOTIFICATIONS -> PaneInfoPropertyMstNotifications()
            PaneType.MKY_NOTIFICATIONS -> PaneInfoPropertyMkyNotifications()
            PaneType.MST_DM_THREAD_LIST -> PaneInfoPropertyMstDmThreadList()
            PaneType.MST_LOCAL_TIMELINE -> PaneInfoPropertyMstLocalTimeline()
            PaneType.MST_PUBLIC_TIMELINE -> PaneInfoPropertyMstPublicTimeline()
            PaneType.BS_HOME_TIMELINE -> PaneInfoPropertyBsHomeTimeline()
            PaneType.BS_NOTIFICATIONS -> NotificationsPaneInfoProperty()
            PaneType.BS_LISTS -> ListsPaneInfoProperty()
            PaneType.BS_LIKE -> LikesPaneInfoProperty()
            PaneType.BS_CHAT_LIST -> ChatListPaneInfoProperty()
            PaneType.BS_CHAT -> DmThreadPaneInfoProperty()
            PaneType.BS_FEEDS -> FeedsPaneInfoProperty()
            PaneType.BS_FEED -> FeedPaneInfoProperty()
            PaneType.BS_QUOTED_POSTS -> QuotedPostsPaneInfoProperty()
            PaneType.BS_PROFILE -> ProfilePaneInfoProperty()
            PaneType.BS_USER_POSTS -> UserPostsPaneInfoProperty()
            PaneType.TAI_TREND -> TrendPaneInfoProperty()
            // Fixed key, so there is only one news tab; not DB storable, like the other inline TAI
            // entries below.
            PaneType.TAI_NEWS -> object : PaneInfoProperty {
                override fun tabKey(pi: PaneInfo) = TabKey("tai_news")
                override fun getDefaultPageTitle(context: Context, pi: PaneInfo) =
                    context.getString(R.string.pane_name_news)

                override fun getIconId(pi: PaneInfo?): Icon = EntypoIcon.DOC

                override val isDBStorableType: Boolean = false
            }

            PaneType.TAI_SEARCH -> object : PaneInfoProperty {
                // Returns null when searchName is null, so such a pane has no tab key. For
                // example, searchName "cats" gives "tai_search_cats".
                override fun tabKey(pi: PaneInfo): TabKey? {
                    return pi.param.searchName?.run {
                        TabKey("tai_search_$this")
                    }
                }

                // The title comes from customTabNameOrSearchName, so a name the user sets
                // overrides the search text.
                override fun getDefaultPageTitle(context: Context, pi: PaneInfo) =
                    customTabNameOrSearchName(context, pi)

                override fun getIconId(pi: PaneInfo?): Icon = EntypoIcon.SEARCH

                override val isDBStorableType: Boolean = false
            }

            PaneType.TAI_LIKE -> object : PaneInfoProperty {
                override fun tabKey(pi: PaneInfo) = TabKey("tai_like")
                override fun getDefaultPageTitle(context: Context, pi: PaneInfo) =
                    context.getString(R.string.pane_name_favorite_like)

                override fun getIconId(pi: PaneInfo?): Icon = EntypoIcon.HEART

                override val isDBStorableType: Boolean = false
            }

            PaneType.TAI_PROFILE -> PaneInfoPropertyTaiProfile()
            PaneType.TAI_USER_TAIITSU -> PaneInfoPropertyTaiUserTaiitsu()
            PaneType.TAI_HOME_TIMELINE -> PaneInfoPropertyTaiHomeTimeline()
            PaneType.TAI_NOTIFICATIONS -> PaneInfoPropertyTaiNotifications()
            PaneType.TAI_REPLY -> PaneInfoPropertyTaiReply()
            PaneType.TAI_PUBLIC_TIMELINE -> PaneInfoPropertyTaiPublicTimeline()
            // INVALID has no property; get passes this null on and caches nothing.
            PaneType.INVALID -> null
        }
    }

    /**
     * Picks the title in order: the custom tab name, then the search label followed by the search
     * name in parentheses, then the bare search label. Empty strings count as missing at each
     * step. For example, a null customTabName and searchName "cats" give the search label followed
     * by "(cats)".
     */
    private fun customTabNameOrSearchName(context: Context, pi: PaneInfo): String {
        val tabName = if (!pi.param.customTabName.isNullOrEmpty()) {
            // The !! relies on the isNullOrEmpty check on the line above.
            pi.param.customTabName!!
        } else if (!pi.param.searchName.isNullOrEmpty()) {
            "${context.getString(R.string.pane_name_search)}(${pi.param.searchName!!})"
        } else {
            context.getString(R.string.pane_name_search)
        }
        return tabName
    }

    /**
     * Returns a label marking which account or instance a pane belongs to. It returns an empty
     * string for a pane on the default account id, on the main account, or on an account the
     * repository does not know.
     */
    fun accountNameIfSpecified(context: Context, pi: PaneInfo): String {
        // Mastodon なら、マストドンの接頭辞「*」＋インスタンス名を返す
        if (pi.isMastodonVirtualAccount) {
            // For example, tab instance "example.social" gives "*[example.social]". With no
            // instance name the result is just "*".
            return "*" + instanceNameIfSpecified(pi)
        }

        // 以降は Mastodon じゃない場合
        val accountIdWIN = pi.accountIdWIN
        // Both checks are needed. The default id stands for no specific account, and the main
        // account is left unlabeled, so only panes bound to some other account get a marker.
        if (accountIdWIN.isNotDefaultAccountId() && accountIdWIN != context.asAuthInstanceProvider().accountProvider.mainAccountIdWIN) {
            // A null result means the id matches no stored account, and the method falls through
            // to the empty string.
            val account =
                context.asAuthInstanceProvider().accountRepository.getAccountByAccountId(accountIdWIN)
            if (account != null) {
                // The account's alias is shown when it resolves to one, otherwise its screen name,
                // always inside square brackets.
                return "[" + account.accountAliasOrScreenName + "]"
            }
        }
        return ""
    }

    /**
     * Returns the tab's instance name in square brackets, or an empty string when the pane has
     * none.
     */
    private fun instanceNameIfSpecified(pi: PaneInfo): String {
        pi.tabAccountInstanceName?.let {
            return "[$it]"
        }
        return ""
    }
    /**
     * Checks the cache first with containsKey. On a miss it builds the entry and caches it only if
     * it is non-null. For example, the first get(TW_REPLY) creates a PaneInfoPropertyTwReply and
     * stores it, and later calls return that same instance.
     */
    operator fun get(type: PaneType): PaneInfoProperty? {
        return if (type in hash) {
            hash[type]
        } else {
            val pi = paneInfoProperty(type)
            pi?.let {
                hash[type] = it
            }
            pi
        }

    }

    /**
     * Compares the user's instance with the tab's instance. A user on the same instance is shown
     * as "@" plus the screen name alone; any other user is shown as "@" followed by the full
     * string form of userSpecifierWIN.
     */
    fun titleOfUser(userSpecifierWIN: ScreenNameWIN, tabPaneInfo: PaneInfo): String {
        val instanceName = userSpecifierWIN.instanceName
        // A tab with no instance of its own is treated as being on the main account's instance.
        val tabName = tabPaneInfo.tabAccountInstanceName ?: accountProvider.mainAccountInstanceName
        if (instanceName == tabName) {
            return "@${userSpecifierWIN.screenName}"
        } else {
            return "@$userSpecifierWIN"
        }
    }
}
