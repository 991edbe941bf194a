/*
 * Supplies tab fragments without the caller knowing their classes. Every create method takes no
 * arguments and returns the base Fragment type, so none of these calls carries tab data, and the
 * type does not tell the caller which screen it got. The one exception is
 * createFollowUnfollowPresenter, which returns a FollowUnfollowPresenterInterface; its callbacks
 * are set afterwards through the setOn methods.
 */
package com.fennoria.shared_api

import androidx.fragment.app.Fragment
import com.fennoria.domain.ServiceType

/**
 * Creates the app's tab fragments, so that modules can open screens they do not depend on.
 */
interface FragmentProvider {
    /**
     * Every method from here through createBsChatFragment has the same signature, so a call to the
     * wrong one still compiles, and the mistake shows only at run time.
     */
    fun createTwTimelineFragment(): Fragment
    fun createTw2TimelineFragment(): Fragment
    fun createTwUserTimelineFragment(): Fragment
    fun createMstTimelineFragment(): Fragment
    fun createMstUserTimelineFragment(): Fragment
    fun createMkyUserTimelineFragment(): Fragment
    fun createMkyTimelineFragment(): Fragment
    fun createMkyChannelsFragment(): Fragment
    fun createMkyAntennasFragment(): Fragment
    fun createMkyClipsFragment(): Fragment
    fun createTwListsFragment(): Fragment
    fun createMstListsFragment(): Fragment
    fun createMkyListsFragment(): Fragment
    fun createTwProfileFragment(): Fragment
    fun createTw2ProfileFragment(): Fragment
    fun createMstProfileFragment(): Fragment
    fun createMkyProfileFragment(): Fragment
    fun createTwSearchUserTimelineFragment(): Fragment
    fun createMstSearchUserTimelineFragment(): Fragment
    fun createMkySearchUserTimelineFragment(): Fragment
    fun createTwSearchTimelineFragment(): Fragment
    fun createMstSearchTimelineFragment(): Fragment
    fun createMkySearchTimelineFragment(): Fragment
    fun createSearchEditionHomeFragment(): Fragment
    fun createMstConversationTimelineFragment(): Fragment
    fun createMkyConversationTimelineFragment(): Fragment
    fun createTwConversationTimelineFragment(): Fragment
    fun createMstNotificationsFragment(): Fragment
    fun createMstMessageThreadListFragment(): Fragment
    /**
     * This method and createMkyNotificationsFragment on the next line are separate methods whose
     * names differ only by the final s.
     */
    fun createMkyNotificationFragment(): Fragment
    fun createMkyNotificationsFragment(): Fragment
    fun createMkyTrendFragment(): Fragment
    fun createMstTrendListFragment(): Fragment
    fun createTwTrendListFragment(): Fragment
    fun createTwMessageTimelineFragment(): Fragment
    fun createTwMessageThreadListFragment(): Fragment
    fun createTwMessageThreadFragment(): Fragment
    fun createTaiTimelineFragment(): Fragment
    fun createTaiProfileFragment(): Fragment
    fun createTaiNewsListFragment(): Fragment
    fun createBsTimelineFragment(): Fragment
    fun createBsListsFragment(): Fragment
    fun createBsProfileFragment(): Fragment
    fun createBsChatListFragment(): Fragment
    fun createBsChatFragment(): Fragment

    /**
     * The presenter of serviceType; f must be the fragment of a tab of that service.
     */
    fun createFollowUnfollowPresenter(f: Fragment, serviceType: ServiceType): FollowUnfollowPresenterInterface
}
