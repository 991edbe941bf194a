/*
 * Supplies the Fragment instances and follow/unfollow presenters that the rest of the app asks for
 * through the FragmentProvider interface, so callers depend only on that interface and not on the
 * concrete pf_tw, pf_fediverse and pf_bsky classes. Every create method builds a new object on
 * each call with a no-argument constructor. Nothing is cached or shared between calls, so the
 * caller owns each returned Fragment and decides where to attach it. The only method that branches
 * is createFollowUnfollowPresenter, which picks a presenter by ServiceType and requires the given
 * Fragment to be a PagerFragmentImpl.
 */
package com.fennoria.di

import androidx.fragment.app.Fragment
import com.fennoria.domain.ServiceType
import com.fennoria.pf_bsky.chat.BsChatFragment
import com.fennoria.pf_bsky.chat.BsChatListFragment
import com.fennoria.pf_bsky.lists.BsListsFragment
import com.fennoria.pf_bsky.profile.BsProfileFragment
import com.fennoria.pf_bsky.timeline.BsTimelineFragment
import com.fennoria.pf_core.DummySectionFragment
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_fediverse.mky_antennas.MkyAntennasFragment
import com.fennoria.pf_fediverse.mky_channels.MkyChannelsFragment
import com.fennoria.pf_fediverse.mky_clips.MkyClipsFragment
import com.fennoria.pf_fediverse.mky_conversation.MkyConversationTimelineFragment
import com.fennoria.pf_fediverse.mky_lists.MkyListsFragment
import com.fennoria.pf_fediverse.mky_notifications.MkyNotificationFragment
import com.fennoria.pf_fediverse.mky_profile.MkyProfileFragment
import com.fennoria.pf_fediverse.mky_search.MkySearchTimelineFragment
import com.fennoria.pf_fediverse.mky_search_user.MkySearchUserTimelineFragment
import com.fennoria.pf_fediverse.mky_timeline.MkyTimelineFragment
import com.fennoria.pf_fediverse.mky_timeline.presenter.MkyFollowUnfollowPresenter
import com.fennoria.pf_fediverse.mky_trend.MkyTrendFragment
import com.fennoria.pf_fediverse.mky_user.MkyUserTimelineFragment
import com.fennoria.pf_fediverse.mst_conversation.MstConversationTimelineFragment
import com.fennoria.pf_fediverse.mst_lists.MstListsFragment
import com.fennoria.pf_fediverse.mst_notifications.MstNotificationsFragment
import com.fennoria.pf_fediverse.mst_notifications.message.MstMessageThreadListFragment
import com.fennoria.pf_fediverse.mst_profile.MstProfileFragment
import com.fennoria.pf_fediverse.mst_search.MstSearchTimelineFragment
import com.fennoria.pf_fediverse.mst_search_user.MstSearchUserTimelineFragment
import com.fennoria.pf_fediverse.mst_timeline.MstTimelineFragment
import com.fennoria.pf_fediverse.mst_timeline.presenter.MstFollowUnfollowPresenter
import com.fennoria.pf_fediverse.mst_trend.MstTrendFragment
import com.fennoria.pf_fediverse.mst_user.MstUserTimelineFragment
import com.fennoria.pf_tw.conversation.TwConversationTimelineFragment
import com.fennoria.pf_tw.friend.TwUserTimelineFragment
import com.fennoria.pf_tw.lists.TwListsFragment
import com.fennoria.pf_tw.profile.TwProfileFragment
import com.fennoria.pf_tw.search.TwSearchTimelineFragment
import com.fennoria.pf_tw.search_user.TwSearchUserTimelineFragment
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.pf_tw.timeline.presenter.TwFollowUnfollowPresenter
import com.fennoria.pf_tw.trend.TwTrendFragment
import com.fennoria.shared_api.FollowUnfollowPresenterInterface
import com.fennoria.shared_api.FragmentProvider

/**
 * Most methods map one-to-one onto a dedicated fragment class. Three of them (Tw2 profile, search
 * edition home and Tw2 timeline) return DummySectionFragment, so every slot in the interface still
 * yields a usable Fragment.
 */
class FragmentProviderFullImpl : FragmentProvider {
    /**
     * A second call returns a distinct TwTimelineFragment. A caller that must keep showing the
     * same screen has to hold on to the first instance rather than calling again.
     */
    override fun createTwTimelineFragment(): Fragment {
        return TwTimelineFragment()
    }

    override fun createTwUserTimelineFragment(): Fragment {
        return TwUserTimelineFragment()
    }

    override fun createMstTimelineFragment(): Fragment {
        return MstTimelineFragment()
    }

    override fun createMstUserTimelineFragment(): Fragment {
        return MstUserTimelineFragment()
    }

    override fun createMkyUserTimelineFragment(): Fragment {
        return MkyUserTimelineFragment()
    }

    override fun createMkyTimelineFragment(): Fragment {
        return MkyTimelineFragment()
    }

    override fun createMkyChannelsFragment(): Fragment {
        return MkyChannelsFragment()
    }

    override fun createMkyAntennasFragment(): Fragment {
        return MkyAntennasFragment()
    }

    override fun createMkyClipsFragment(): Fragment {
        return MkyClipsFragment()
    }

    override fun createTwListsFragment(): Fragment {
        return TwListsFragment()
    }

    override fun createMstListsFragment(): Fragment {
        return MstListsFragment()
    }

    override fun createMkyListsFragment(): Fragment {
        return MkyListsFragment()
    }

    override fun createTwProfileFragment(): Fragment {
        return TwProfileFragment()
    }

    override fun createMstProfileFragment(): Fragment {
        return MstProfileFragment()
    }

    override fun createMkyProfileFragment(): Fragment {
        return MkyProfileFragment()
    }

    /**
     * Returns DummySectionFragment rather than a Tw2-specific class, so anything that expects a
     * profile screen here still receives a Fragment it can attach.
     */
    override fun createTw2ProfileFragment(): Fragment {
        return DummySectionFragment()
    }

    override fun createTwSearchUserTimelineFragment(): Fragment {
        return TwSearchUserTimelineFragment()
    }

    override fun createMstSearchUserTimelineFragment(): Fragment {
        return MstSearchUserTimelineFragment()
    }

    override fun createMkySearchUserTimelineFragment(): Fragment {
        return MkySearchUserTimelineFragment()
    }

    override fun createTwSearchTimelineFragment(): Fragment {
        return TwSearchTimelineFragment()
    }

    override fun createMstSearchTimelineFragment(): Fragment {
        return MstSearchTimelineFragment()
    }

    override fun createMkySearchTimelineFragment(): Fragment {
        return MkySearchTimelineFragment()
    }

    /**
     * Also returns DummySectionFragment, the same class used for both Tw2 methods.
     */
    override fun createSearchEditionHomeFragment(): Fragment {
        return DummySectionFragment()
    }

    override fun createMstConversationTimelineFragment(): Fragment {
        return MstConversationTimelineFragment()
    }

    override fun createMkyConversationTimelineFragment(): Fragment {
        return MkyConversationTimelineFragment()
    }

    override fun createTwConversationTimelineFragment(): Fragment {
        return TwConversationTimelineFragment()
    }

    override fun createMstNotificationsFragment(): Fragment {
        return MstNotificationsFragment()
    }

    override fun createMstMessageThreadListFragment(): Fragment {
        return MstMessageThreadListFragment()
    }

    override fun createMkyNotificationFragment(): Fragment {
        return MkyNotificationFragment()
    }

    override fun createMkyNotificationsFragment(): Fragment {
        return createMkyNotificationFragment()
    }

    // The Taittsuu screens have no fragment class in these sources: they get the placeholder the
    // Tw2 screens get.
    override fun createTwMessageTimelineFragment(): Fragment {
        // Comes with pf_tw_message_timeline_fragment: return TwMessageTimelineFragment()
        return DummySectionFragment()
    }

    override fun createTwMessageThreadListFragment(): Fragment {
        // Comes with pf_tw_message_timeline_fragment: return TwMessageThreadListFragment()
        return DummySectionFragment()
    }

    override fun createTwMessageThreadFragment(): Fragment {
        // Comes with pf_tw_message_timeline_fragment: return TwMessageThreadFragment()
        return DummySectionFragment()
    }

    override fun createTaiTimelineFragment(): Fragment {
        return DummySectionFragment()
    }

    override fun createTaiProfileFragment(): Fragment {
        return DummySectionFragment()
    }

    override fun createTaiNewsListFragment(): Fragment {
        return DummySectionFragment()
    }

    override fun createMkyTrendFragment(): Fragment {
        return MkyTrendFragment()
    }

    /**
     * The method is named TrendList but returns MstTrendFragment, and createTwTrendListFragment
     * below does the same with TwTrendFragment. Callers only see the Fragment type.
     */
    override fun createMstTrendListFragment(): Fragment {
        return MstTrendFragment()
    }

    override fun createTwTrendListFragment(): Fragment {
        return TwTrendFragment()
    }

    /**
     * Chooses the follow/unfollow presenter by serviceType and hands it the fragment it will act
     * on. The as cast requires f to be a PagerFragmentImpl; any other Fragment subclass throws
     * ClassCastException before a presenter is built. Because the when is an expression with no
     * else branch, a newly added ServiceType value stops compilation until it is handled here.
     */
    override fun createFollowUnfollowPresenter(f: Fragment, serviceType: ServiceType): FollowUnfollowPresenterInterface {
        return when (serviceType) {
            ServiceType.Mastodon -> MstFollowUnfollowPresenter(f as PagerFragmentImpl)
            ServiceType.Misskey -> MkyFollowUnfollowPresenter(f as PagerFragmentImpl)
            ServiceType.Twitter -> TwFollowUnfollowPresenter(f as PagerFragmentImpl)
            // Bluesky and Taittsuu get no presenter, and requesting one throws
            // UnsupportedOperationException, so callers must check the service type first or catch
            // the exception. For example, serviceType = Bluesky throws without ever casting f, so
            // even a non-PagerFragmentImpl fragment produces this exception rather than
            // ClassCastException.
            ServiceType.Bluesky -> throw UnsupportedOperationException("Bluesky is not supported.")
            ServiceType.Taittsuu -> throw UnsupportedOperationException("Taittsuu is not supported.")
        }
    }

    /**
     * The Bs fragments are built the same way as the others, with no-argument constructors.
     * Bluesky is excluded only from the presenter path above.
     */
    override fun createBsTimelineFragment(): Fragment {
        return BsTimelineFragment()
    }

    override fun createBsListsFragment(): Fragment {
        return BsListsFragment()
    }

    override fun createBsProfileFragment(): Fragment {
        return BsProfileFragment()
    }

    override fun createBsChatListFragment(): Fragment {
        return BsChatListFragment()
    }

    override fun createBsChatFragment(): Fragment {
        return BsChatFragment()
    }

    /**
     * Like createTw2ProfileFragment, this returns DummySectionFragment, so both Tw2 methods yield
     * the same class.
     */
    override fun createTw2TimelineFragment(): Fragment {
        return DummySectionFragment()
    }
}
