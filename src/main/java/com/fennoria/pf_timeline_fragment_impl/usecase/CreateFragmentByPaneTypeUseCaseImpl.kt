/*
 * Maps a pane's PaneType to the fragment that shows it, getting most fragments from the given
 * FragmentProvider. Many types share one generic timeline, user-list or notification fragment for
 * their service. INVALID instead gets a DummySectionFragment built directly. Once the fragment
 * exists, only a PagerFragmentImpl is given the pane info and index. Any other fragment is
 * returned as it was built.
 */
package com.fennoria.pf_timeline_fragment_impl.usecase

import androidx.fragment.app.Fragment

import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.pf_api.CreateFragmentByPaneTypeUseCase
import com.fennoria.pf_timeline_fragment_impl.DummySectionFragment
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.shared_api.FragmentProvider

class CreateFragmentByPaneTypeUseCaseImpl : CreateFragmentByPaneTypeUseCase {
    /**
     * The paneInfo type decides which fragment is built. The fragmentIndex is used only if the
     * result is a PagerFragmentImpl.
     */
    override fun create(
        fragmentProvider: FragmentProvider,
        fragmentIndex: Int,
        paneInfo: PaneInfo
    ): Fragment {
        // As an expression with no else branch, this when must cover every PaneType, so a new
        // value needs a branch here before the code compiles.
        val fragment: Fragment = when (paneInfo.type) {
            // These ten Twitter pane types all share one timeline fragment factory. This method
            // tells them apart only through the paneInfo passed on afterwards.
            PaneType.TW_HOME_TIMELINE,
            PaneType.TW_REPLY,
            PaneType.TW_LIST,
            PaneType.TW_LIKE,
            PaneType.TW_BOOKMARK,
            PaneType.TW_QUOTED_TWEETS_OF_USER,
            PaneType.TW_RT_USERS,
            PaneType.TW_RT_OF_ME,
            PaneType.TW_USER_TWEET,
            PaneType.TW_QUOTED_TWEETS_OF_TWEET,
            -> fragmentProvider.createTwTimelineFragment()
            // These ten Mastodon timeline-style pane types share the Mastodon timeline fragment.
            PaneType.MST_HOME_TIMELINE,
            PaneType.MST_PERSONAL_TIMELINE,
            PaneType.MST_EMOJI_REACTIONS,
            PaneType.MST_LIST,
            PaneType.MST_USER_PINNED_TOOTS,
            PaneType.MST_USER_TOOTS,
            PaneType.MST_PUBLIC_TIMELINE,
            PaneType.MST_LOCAL_TIMELINE,
            PaneType.MST_BOOKMARK,
            PaneType.MST_FAVORITE,
            -> fragmentProvider.createMstTimelineFragment()
            // These thirteen Misskey pane types, including list, channel, antenna and clip
            // contents, share the Misskey timeline fragment.
            PaneType.MKY_HOME_TIMELINE,
            PaneType.MKY_REPLY,
            PaneType.MKY_LOCAL_TIMELINE,
            PaneType.MKY_GLOBAL_TIMELINE,
            PaneType.MKY_SOCIAL_TIMELINE,
            PaneType.MKY_USER_NOTES,
            PaneType.MKY_EMOJI_REACTIONS,
            PaneType.MKY_FAVORITE,
            PaneType.MKY_USER_PINNED_NOTES,
            PaneType.MKY_LIST,
            PaneType.MKY_CHANNEL,
            PaneType.MKY_ANTENNA,
            PaneType.MKY_CLIP,
            -> fragmentProvider.createMkyTimelineFragment()
            // The lists pane and the lists-memberships pane both use the same Twitter lists
            // fragment.
            PaneType.TW_LISTS,
            PaneType.TW_LISTS_MEMBERSHIPS,
            -> fragmentProvider.createTwListsFragment()
            PaneType.MST_LISTS -> fragmentProvider.createMstListsFragment()
            PaneType.MKY_LISTS -> fragmentProvider.createMkyListsFragment()
            PaneType.MKY_CHANNELS -> fragmentProvider.createMkyChannelsFragment()
            PaneType.MKY_ANTENNAS -> fragmentProvider.createMkyAntennasFragment()
            PaneType.MKY_CLIPS -> fragmentProvider.createMkyClipsFragment()
            PaneType.MKY_TREND -> fragmentProvider.createMkyTrendFragment()
            // Misskey suggested users uses the Misskey user timeline fragment, the same one the
            // Misskey follow and member panes below use.
            PaneType.MKY_SUGGESTED_USERS -> fragmentProvider.createMkyUserTimelineFragment()
            // These six Twitter types each show a set of users, and all use the Twitter user
            // timeline fragment.
            PaneType.TW_LIST_SUBSCRIBERS,
            PaneType.TW_LIST_MEMBER,
            PaneType.TW_FOLLOW,
            PaneType.TW_FOLLOWER,
            PaneType.TW_BLOCKS,
            PaneType.TW_COLOR_LABEL_MEMBER,
            -> fragmentProvider.createTwUserTimelineFragment()
            // These six Mastodon user-set types, including suggested users and follow requests,
            // share the Mastodon user timeline fragment.
            PaneType.MST_LIST_MEMBER,
            PaneType.MST_FOLLOW,
            PaneType.MST_FOLLOWER,
            PaneType.MST_SUGGESTED_USERS,
            PaneType.MST_FOLLOW_REQUESTS,
            PaneType.MST_BLOCKS,
            -> fragmentProvider.createMstUserTimelineFragment()
            // These four Misskey user-set types share the Misskey user timeline fragment.
            PaneType.MKY_LIST_MEMBER,
            PaneType.MKY_FOLLOW,
            PaneType.MKY_FOLLOWER,
            PaneType.MKY_FOLLOW_REQUESTS,
            -> fragmentProvider.createMkyUserTimelineFragment()
            PaneType.TW_SEARCH_USER -> fragmentProvider.createTwSearchUserTimelineFragment()
            PaneType.MKY_SEARCH_USER -> fragmentProvider.createMkySearchUserTimelineFragment()
            PaneType.MST_SEARCH_USER -> fragmentProvider.createMstSearchUserTimelineFragment()
            PaneType.TW_DM_EVENT -> fragmentProvider.createTwMessageTimelineFragment()
            PaneType.TW_DM_EVENT_THREAD_LIST -> fragmentProvider.createTwMessageThreadListFragment()
            PaneType.TW_DM_EVENT_THREAD -> fragmentProvider.createTwMessageThreadFragment()
            PaneType.TW_PROFILE -> fragmentProvider.createTwProfileFragment()
            PaneType.MST_PROFILE -> fragmentProvider.createMstProfileFragment()
            PaneType.MKY_PROFILE -> fragmentProvider.createMkyProfileFragment()
            PaneType.TW_CONVERSATION -> fragmentProvider.createTwConversationTimelineFragment()
            PaneType.MST_CONVERSATION -> fragmentProvider.createMstConversationTimelineFragment()
            PaneType.MKY_CONVERSATION -> fragmentProvider.createMkyConversationTimelineFragment()
            PaneType.TW_SEARCH -> fragmentProvider.createTwSearchTimelineFragment()
            PaneType.MST_SEARCH -> fragmentProvider.createMstSearchTimelineFragment()
            PaneType.MKY_SEARCH -> fragmentProvider.createMkySearchTimelineFragment()
            PaneType.TW_SEARCH_EDITION_HOME -> fragmentProvider.createSearchEditionHomeFragment()
            PaneType.TW_TREND -> fragmentProvider.createTwTrendListFragment()
            PaneType.MST_TREND -> fragmentProvider.createMstTrendListFragment()
            // Mastodon replies are shown in the notifications fragment, while MKY_REPLY goes to
            // the Misskey timeline fragment above.
            PaneType.MST_NOTIFICATIONS,
            PaneType.MST_REPLY,
            -> fragmentProvider.createMstNotificationsFragment()
            PaneType.MKY_NOTIFICATIONS -> fragmentProvider.createMkyNotificationsFragment()
            PaneType.MST_DM_THREAD_LIST -> fragmentProvider.createMstMessageThreadListFragment()
            // The TW2 profile and home panes have their own factories, separate from the TW ones.
            PaneType.TW2_PROFILE -> fragmentProvider.createTw2ProfileFragment()
            PaneType.TW2_HOME_TIMELINE -> fragmentProvider.createTw2TimelineFragment()
            // INVALID is the only type not taken from fragmentProvider. Its dummy fragment is
            // created here.
            PaneType.INVALID -> DummySectionFragment()
        }
        // Whatever setPaneInfo returns becomes the result, so it must hand back a Fragment.
        // Fragments of other classes are returned with no pane info or index attached.
        return if (fragment is PagerFragmentImpl) {
            fragment.setPaneInfo(paneInfo, fragmentIndex)
        } else {
            fragment
        }
    }
}
