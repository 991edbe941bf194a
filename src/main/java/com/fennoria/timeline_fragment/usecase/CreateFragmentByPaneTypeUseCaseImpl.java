/*
 * Builds the fragment for a pane by mapping the pane's type to a fragment class. Several types
 * share a class, and any type not listed falls to DummySectionFragment. When the new fragment is a
 * MyFragmentImpl, the pane info and its index are attached through setPaneInfo and that call's
 * return value is returned. Any other fragment is returned without them.
 */
package com.fennoria.timeline_fragment.usecase;

import androidx.fragment.app.Fragment;

import com.fennoria.domain.PaneInfo;
import com.fennoria.timeline_fragment.DummySectionFragment;
import com.fennoria.timeline_fragment.MyFragmentImpl;
import com.fennoria.timeline_fragment.conversation.ConversationTimelineFragment;
import com.fennoria.timeline_fragment.friend.FriendTimelineFragment;
import com.fennoria.timeline_fragment.lists.ListsTimelineFragment;
import com.fennoria.timeline_fragment.message.MessageEventThreadFragment;
import com.fennoria.timeline_fragment.message.MessageEventThreadListFragment;
import com.fennoria.timeline_fragment.message.MessageEventTimelineFragment;
import com.fennoria.timeline_fragment.profile.ProfileFragment;
import com.fennoria.timeline_fragment.search.SearchTimelineFragment;
import com.fennoria.timeline_fragment.search_user.SearchUserTimelineFragment;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;
import com.fennoria.timeline_fragment.trend.TrendListFragment;
import com.fennoria.pf_api.CreateFragmentByPaneTypeUseCase;

import i.f.b.g_2;

public final class CreateFragmentByPaneTypeUseCaseImpl implements CreateFragmentByPaneTypeUseCase {
    @Override // com.fennoria.timeline_fragment_api.CreateFragmentByPaneTypeUseCase
    public Fragment create(int index, PaneInfo paneInfo) {
        g_2.b(paneInfo, "paneInfo");
        // Every branch, including the default, assigns a new fragment, so the null start is never
        // returned.
        Fragment fragment = null;
        switch (paneInfo.getType()) {
            // These eight types share one fragment class; only the PaneInfo attached at the end
            // tells their instances apart.
            case TIMELINE:
            case REPLY:
            case LIST:
            case FAVORITE:
            case QUOTED_TWEETS:
            case RT_OF_ME:
            case MYTWEET:
            case RT_USERS:
                fragment = new TimelineFragment();
                break;
            // The six user-list style types, including blocks and color label members, all map to
            // the friend timeline fragment.
            case FOLLOW:
            case FOLLOWER:
            case LIST_MEMBER:
            case LIST_SUBSCRIBERS:
            case COLOR_LABEL_MEMBER:
            case BLOCKS:
                fragment = new FriendTimelineFragment();
                break;
            case CONVERSATION:
                fragment = new ConversationTimelineFragment();
                break;
            case DM_EVENT:
                fragment = new MessageEventTimelineFragment();
                break;
            case DM_EVENT_THREAD_LIST:
                fragment = new MessageEventThreadListFragment();
                break;
            case DM_EVENT_THREAD:
                fragment = new MessageEventThreadFragment();
                break;
            case SEARCH:
                fragment = new SearchTimelineFragment();
                break;
            case SEARCH_USER:
                fragment = new SearchUserTimelineFragment();
                break;
            case TREND:
                fragment = new TrendListFragment();
                break;
            // Both the owned lists and the subscribed lists types share the lists fragment.
            case LISTS:
            case LISTS_SUBSCRIPTIONS:
                fragment = new ListsTimelineFragment();
                break;
            case PROFILE:
                fragment = new ProfileFragment();
                break;
            // Any type not matched above gets a placeholder fragment rather than an error.
            default:
                fragment = new DummySectionFragment();
                break;
        }
        // Example: index 2 with a TREND pane builds a TrendListFragment, and if it is a
        // MyFragmentImpl, setPaneInfo(paneInfo, 2) decides the returned object.
        return fragment instanceof MyFragmentImpl ? ((MyFragmentImpl) fragment).setPaneInfo(paneInfo, index) : fragment;
    }
}
