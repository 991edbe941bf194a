/*
 * Maps each pane type to the fragment that shows it, and builds one fragment per call to create.
 * The when over paneInfo.type picks a FragmentProvider factory for most types and builds a
 * DummySectionFragment directly for the rest. Many types share one factory, so one fragment class
 * serves a whole family, such as one service's timelines or its user lists. The built fragment
 * gets its pane description and position only when it is a PagerFragmentImpl, and in that case the
 * caller gets back whatever setPaneInfo returns; any other fragment is returned as built.
 */
package com.fennoria.pf_core

import androidx.fragment.app.Fragment
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.pf_api.CreateFragmentByPaneTypeUseCase
import com.fennoria.shared_api.FragmentProvider

// PaneType と Fragment の対応を定義
class CreateFragmentByPaneTypeUseCaseImpl : CreateFragmentByPaneTypeUseCase {
    /**
     * The provider factories take no arguments, so which fragment is built depends on
     * paneInfo.type alone; paneInfo and paneIndex reach the fragment only through setPaneInfo at
     * the end.
     */
    override fun create(
        fragmentProvider: FragmentProvider,
        paneIndex: Int,
        paneInfo: PaneInfo,
    ): Fragment {
        // This when is an expression with no else branch, so the compiler requires a branch for
        // every PaneType value, and each value may appear in only one branch; adding a value to
        // PaneType stops compilation here until it is mapped.
        val fragment = when (paneInfo.type) {
            // All these types get the same timeline fragment, so TW_LIKE and TW_BOOKMARK, for
            // example, produce the same kind of fragment; the only thing create passes that tells
            // them apart is the paneInfo handed over below.
            PaneType.TW_HOME_TIMELINE,
            PaneType.TW_REPLY,
            PaneType.TW_LIST,
            PaneType.TW_LIKE,
            PaneType.TW_BOOKMARK,
            PaneType.TW_QUOTED_TWEETS_OF_USER,
            PaneType.TW_RT_OF_ME,
            PaneType.TW_USER_TWEET,
            PaneType.TW_RT_USERS,
            PaneType.TW_QUOTED_TWEETS_OF_TWEET,
            -> {
                fragmentProvider.createTwTimelineFragment()
            }
            PaneType.TW_CONVERSATION -> {
                fragmentProvider.createTwConversationTimelineFragment()
            }
            PaneType.MST_CONVERSATION -> {
                fragmentProvider.createMstConversationTimelineFragment()
            }
            PaneType.MKY_CONVERSATION -> {
                fragmentProvider.createMkyConversationTimelineFragment()
            }
            // TW_LISTS_MEMBERSHIPS shares the list-of-lists fragment with TW_LISTS, not the
            // single-list timeline that TW_LIST gets above.
            PaneType.TW_LISTS,
            PaneType.TW_LISTS_MEMBERSHIPS,
            -> {
                fragmentProvider.createTwListsFragment()
            }
            PaneType.MST_LISTS -> {
                fragmentProvider.createMstListsFragment()
            }
            PaneType.MKY_LISTS -> {
                fragmentProvider.createMkyListsFragment()
            }
            PaneType.MKY_CHANNELS -> {
                fragmentProvider.createMkyChannelsFragment()
            }
            PaneType.MKY_TREND -> {
                fragmentProvider.createMkyTrendFragment()
            }
            PaneType.MKY_ANTENNAS -> {
                fragmentProvider.createMkyAntennasFragment()
            }
            PaneType.MKY_CLIPS -> {
                fragmentProvider.createMkyClipsFragment()
            }
            // User-list panes such as follows, followers, list members and blocks share the user
            // timeline fragment, while TW_SEARCH_USER has its own factory below.
            PaneType.TW_FOLLOW,
            PaneType.TW_FOLLOWER,
            PaneType.TW_LIST_MEMBER,
            PaneType.TW_LIST_SUBSCRIBERS,
            PaneType.TW_COLOR_LABEL_MEMBER,
            PaneType.TW_BLOCKS,
            -> {
                fragmentProvider.createTwUserTimelineFragment()
            }
            PaneType.MST_BLOCKS,
            PaneType.MST_FOLLOW_REQUESTS,
            PaneType.MST_SUGGESTED_USERS,
            PaneType.MST_LIST_MEMBER,
            PaneType.MST_FOLLOW,
            PaneType.MST_FOLLOWER,
            -> {
                fragmentProvider.createMstUserTimelineFragment()
            }
            PaneType.MKY_BLOCKS,
            PaneType.MKY_LIST_MEMBER,
            PaneType.MKY_SUGGESTED_USERS,
            PaneType.MKY_FOLLOW_REQUESTS,
            PaneType.MKY_FOLLOW,
            PaneType.MKY_FOLLOWER,
            -> {
                fragmentProvider.createMkyUserTimelineFragment()
            }
            PaneType.TW_SEARCH_USER -> {
                fragmentProvider.createTwSearchUserTimelineFragment()
            }
            PaneType.MKY_SEARCH_USER -> {
                fragmentProvider.createMkySearchUserTimelineFragment()
            }
            PaneType.MST_SEARCH_USER -> {
                fragmentProvider.createMstSearchUserTimelineFragment()
            }
            PaneType.MST_SEARCH -> {
                fragmentProvider.createMstSearchTimelineFragment()
            }
            PaneType.MKY_SEARCH -> {
                fragmentProvider.createMkySearchTimelineFragment()
            }
            PaneType.TW_SEARCH -> {
                fragmentProvider.createTwSearchTimelineFragment()
            }
            PaneType.TW_PROFILE -> {
                fragmentProvider.createTwProfileFragment()
            }
            PaneType.TW_TREND -> {
                fragmentProvider.createTwTrendListFragment()
            }
            PaneType.MST_TREND -> {
                fragmentProvider.createMstTrendListFragment()
            }
            // Mastodon timelines of statuses share one fragment; MST_REPLY is not in this group
            // and goes to the notifications fragment further down.
            PaneType.MST_FAVORITE,
            PaneType.MST_BOOKMARK,
            PaneType.MST_LOCAL_TIMELINE,
            PaneType.MST_PUBLIC_TIMELINE,
            PaneType.MST_USER_TOOTS,
            PaneType.MST_USER_PINNED_TOOTS,
            PaneType.MST_LIST,
            PaneType.MST_EMOJI_REACTIONS,
            PaneType.MST_PERSONAL_TIMELINE,
            PaneType.MST_HOME_TIMELINE,
            -> {
                fragmentProvider.createMstTimelineFragment()
            }
            PaneType.MKY_REPLY,
            PaneType.MKY_LOCAL_TIMELINE,
            PaneType.MKY_GLOBAL_TIMELINE,
            PaneType.MKY_SOCIAL_TIMELINE,
            PaneType.MKY_USER_NOTES,
            PaneType.MKY_USER_PINNED_NOTES,
            PaneType.MKY_EMOJI_REACTIONS,
            PaneType.MKY_FAVORITE,
            PaneType.MKY_LIST,
            PaneType.MKY_CHANNEL,
            PaneType.MKY_ANTENNA,
            PaneType.MKY_CLIP,
            PaneType.MKY_HOME_TIMELINE,
            -> {
                fragmentProvider.createMkyTimelineFragment()
            }
            PaneType.TW_SEARCH_EDITION_HOME -> {
                fragmentProvider.createSearchEditionHomeFragment()
            }
            PaneType.MST_PROFILE -> {
                fragmentProvider.createMstProfileFragment()
            }
            PaneType.MKY_PROFILE -> {
                fragmentProvider.createMkyProfileFragment()
            }
            // MST_REPLY is routed to the same notifications fragment as MST_NOTIFICATIONS, unlike
            // MKY_REPLY, which goes to the Misskey timeline fragment.
            PaneType.MST_REPLY,
            PaneType.MST_NOTIFICATIONS,
            -> {
                fragmentProvider.createMstNotificationsFragment()
            }
            PaneType.MKY_NOTIFICATIONS -> {
                fragmentProvider.createMkyNotificationFragment()
            }
            PaneType.MST_DM_THREAD_LIST -> {
                fragmentProvider.createMstMessageThreadListFragment()
            }
            PaneType.TW2_PROFILE -> {
                fragmentProvider.createTw2ProfileFragment()
            }
            PaneType.TW2_HOME_TIMELINE -> {
                fragmentProvider.createTw2TimelineFragment()
            }
            // TAI_TREND gets a DummySectionFragment built here rather than one from the provider,
            // the same result as INVALID.
            PaneType.TAI_TREND -> {
                DummySectionFragment()
            }
            PaneType.TAI_PROFILE -> {
                fragmentProvider.createTaiProfileFragment()
            }
            PaneType.TAI_NEWS -> {
                fragmentProvider.createTaiNewsListFragment()
            }
            PaneType.TAI_NOTIFICATIONS,
            PaneType.TAI_SEARCH,
            PaneType.TAI_REPLY,
            PaneType.TAI_LIKE,
            PaneType.TAI_USER_TAIITSU,
            PaneType.TAI_PUBLIC_TIMELINE,
            PaneType.TAI_HOME_TIMELINE,
            PaneType.TAI_FOLLOW,
            PaneType.TAI_FOLLOWER,
            -> {
                fragmentProvider.createTaiTimelineFragment()
            }
            PaneType.BS_LISTS -> {
                fragmentProvider.createBsListsFragment()
            }
            PaneType.BS_CHAT_LIST -> {
                fragmentProvider.createBsChatListFragment()
            }
            PaneType.BS_CHAT -> {
                fragmentProvider.createBsChatFragment()
            }
            PaneType.BS_PROFILE -> {
                fragmentProvider.createBsProfileFragment()
            }
            PaneType.BS_FOLLOW,
            PaneType.BS_FOLLOWER,
            PaneType.BS_KNOWN_FOLLOWER,
            PaneType.BS_CONVERSATION,
            PaneType.BS_FEEDS,
            PaneType.BS_FEED,
            PaneType.BS_QUOTED_POSTS,
            PaneType.BS_LIST,
            PaneType.BS_SEARCH,
            PaneType.BS_SEARCH_USER,
            PaneType.BS_USER_POSTS,
            PaneType.BS_LIKE,
            PaneType.BS_NOTIFICATIONS,
            PaneType.BS_HOME_TIMELINE,
            -> {
                fragmentProvider.createBsTimelineFragment()
            }
            // INVALID is mapped to a placeholder fragment instead of failing, so a pane whose type
            // is INVALID still gets a fragment to display.
            PaneType.INVALID -> {
                DummySectionFragment()
            }
        }
        // Only a PagerFragmentImpl receives paneInfo and paneIndex, and the value setPaneInfo
        // returns becomes the result of create, so it has to be a Fragment. For example, if the
        // provider returns a PagerFragmentImpl for TW_HOME_TIMELINE, create returns what
        // setPaneInfo(paneInfo, 0) yields for pane 0.
        return if (fragment is PagerFragmentImpl) {
            fragment.setPaneInfo(paneInfo, paneIndex)
        } else {
            // Here the fragment is returned with no pane info or index attached.
            fragment
        }
    }
}
