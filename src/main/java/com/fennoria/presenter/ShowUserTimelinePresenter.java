/*
 * Starts the user-related screens for a timeline fragment. Each method builds an intent with
 * FennoRia.createIntent from a numeric screen type and the pane's account id. It puts the target
 * screen name in TARGET_DATA and starts the screen for a result with request code 102. The
 * timeline entry points first store any known User in AppCache.sUserCacheByScreenName, keyed by
 * screen name.
 */
package com.fennoria.presenter;

import android.content.Intent;

import com.fennoria.ScreenNameUser;
import com.fennoria.FennoRia;
import com.fennoria.core.AppCache;
import com.fennoria.ui.fragments.TimelineFragment;

import twitter4a.User;

public class ShowUserTimelinePresenter {
    private final TimelineFragment timelineFragment;

    public ShowUserTimelinePresenter(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    /**
     * Shared by both showUserTimeline overloads; screen type 1, with SHOW_PROFILE choosing whether
     * the profile is shown.
     */
    private void _showUserTimeline(String screenName, boolean showProfile) {
        Intent intent = FennoRia.createIntent(timelineFragment.getActivity(), 1, timelineFragment.mPaneInfo.getAccountId());
        intent.putExtra("SHOW_PROFILE", showProfile);
        intent.putExtra("TARGET_DATA", screenName);
        timelineFragment.startActivityForResult(intent, 102);
    }

    public void showUserFavorites(ScreenNameUser snu) {
        Intent intent = FennoRia.createIntent(timelineFragment.getActivity(), 5, timelineFragment.mPaneInfo.getAccountId());
        intent.putExtra("TARGET_DATA", snu.screenName);
        timelineFragment.startActivityForResult(intent, 102);
    }

    public void showUserLists(ScreenNameUser snu) {
        Intent intent = FennoRia.createIntent(timelineFragment.getActivity(), 13, timelineFragment.mPaneInfo.getAccountId());
        intent.putExtra("TARGET_DATA", snu.screenName);
        timelineFragment.startActivityForResult(intent, 102);
    }

    public void showUserQuotedTweets(ScreenNameUser snu) {
        Intent intent = FennoRia.createIntent(timelineFragment.getActivity(), 18, timelineFragment.mPaneInfo.getAccountId());
        intent.putExtra("TARGET_DATA", snu.screenName);
        timelineFragment.startActivityForResult(intent, 102);
    }

    /**
     * The cache key is the User's own screen name, while the opened screen targets snu.screenName.
     */
    public void showUserTimeline(ScreenNameUser snu) {
        if (snu.user != null) {
            AppCache.sUserCacheByScreenName.put(snu.user.getScreenName(), snu.user);
        }
        _showUserTimeline(snu.screenName, false);
    }

    /**
     * A null user does nothing: no cache entry and no screen is opened.
     */
    public void showUserTimeline(User user, boolean showProfile) {
        if (user != null) {
            AppCache.sUserCacheByScreenName.put(user.getScreenName(), user);
            _showUserTimeline(user.getScreenName(), showProfile);
        }
    }

    /**
     * Opens the same type-1 screen with IMAGE_ONLY_MODE set; the cache entry here is keyed by
     * snu.screenName.
     */
    public void showUserTimelineImageOnly(ScreenNameUser snu) {
        if (snu.user != null) {
            AppCache.sUserCacheByScreenName.put(snu.screenName, snu.user);
        }

        Intent intent = FennoRia.createIntent(timelineFragment.getActivity(), 1, timelineFragment.mPaneInfo.getAccountId());
        intent.putExtra("IMAGE_ONLY_MODE", true);
        intent.putExtra("TARGET_DATA", snu.screenName);
        timelineFragment.startActivityForResult(intent, 102);
    }
}
