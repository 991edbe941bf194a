/*
 * Builds intents that open other FennoRia screens (user timeline, favorites, lists, quoted tweets)
 * for a screen name under the pane's account id, and starts them from the fragment with request
 * code 102. Only the screen name travels in TARGET_DATA. The user-timeline entry points first put
 * the full User into DBCache.sUserCacheByScreenName, keyed by screen name, before the intent is
 * sent.
 */
package com.fennoria.timeline_fragment.timeline.presenter;

import android.content.Intent;

import com.fennoria.core.bridge.CoreBridge;
import com.fennoria.db_api.DBCache;
import com.fennoria.domain.ScreenNameUser;
import com.fennoria.domain.FennoRiaType;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;

import twitter4j.User;

public final class ShowUserTimelinePresenter {
    public final TimelineFragment f;

    public ShowUserTimelinePresenter(TimelineFragment f) {
        this.f = f;
    }

    /**
     * Shared by both public showUserTimeline overloads. The flag is passed through unchanged as
     * the SHOW_PROFILE extra.
     */
    private final void showUserTimeline(String screenName, boolean openExternalAppIfNeed) {
        Intent intent = CoreBridge.createFennoRiaIntent(f.getActivity(), FennoRiaType.USERTIMELINE,
                f.getPaneInfo().getAccountId());

        // UserTimeline でスクリーンネームのみのデータを渡す
        intent.putExtra("SHOW_PROFILE", openExternalAppIfNeed);
        intent.putExtra("TARGET_DATA", screenName);
        // Every launch in this class uses the same request code, 102.
        f.startActivityForResult(intent, 102);
    }

    public final void showUserFavorites(ScreenNameUser snu) {
        Intent intent = CoreBridge.createFennoRiaIntent(f.getActivity(), FennoRiaType.FAVORITE, f.getPaneInfo().getAccountId());
        intent.putExtra("TARGET_DATA", snu.getScreenName());
        f.startActivityForResult(intent, 102);
    }

    public final void showUserLists(ScreenNameUser snu) {
        Intent intent = CoreBridge.createFennoRiaIntent(f.getActivity(), FennoRiaType.LISTS, f.getPaneInfo().getAccountId());
        intent.putExtra("TARGET_DATA", snu.getScreenName());
        f.startActivityForResult(intent, 102);
    }

    public final void showUserQuotedTweets(ScreenNameUser snu) {
        Intent intent = CoreBridge.createFennoRiaIntent(f.getActivity(), FennoRiaType.QUOTED_TWEETS, f.getPaneInfo().getAccountId());
        intent.putExtra("TARGET_DATA", snu.getScreenName());
        f.startActivityForResult(intent, 102);
    }

    public final void showUserTimeline(ScreenNameUser snu) {
        User user = snu.getUser();
        if (user != null) {
            DBCache.sUserCacheByScreenName.put(user.getScreenName(), user);
        }
        // The cache write happens only when snu carries a User. The screen name from snu is used
        // either way, so a bare screen name still opens the timeline.
        showUserTimeline(snu.getScreenName(), false);
    }

    public final void showUserTimeline(User user, boolean openExternalAppIfNeed) {
        // A null user launches nothing and writes nothing to the cache.
        if (user == null) {
            return;
        }
        DBCache.sUserCacheByScreenName.put(user.getScreenName(), user);
        showUserTimeline(user.getScreenName(), openExternalAppIfNeed);
    }

    public final void showUserTimelineImageOnly(ScreenNameUser snu) {
        User user = snu.getUser();
        if (user != null) {
            // The cache key here is snu's screen name, not user.getScreenName() as in the other
            // methods.
            DBCache.sUserCacheByScreenName.put(snu.getScreenName(), user);
        }

        // Same launch as the private showUserTimeline, but it sets IMAGE_ONLY_MODE instead of
        // SHOW_PROFILE.
        Intent intent = CoreBridge.createFennoRiaIntent(f.getActivity(), FennoRiaType.USERTIMELINE,
                f.getPaneInfo().getAccountId());

        // UserTimeline でスクリーンネームのみのデータを渡す
        intent.putExtra("IMAGE_ONLY_MODE", true);
        intent.putExtra("TARGET_DATA", snu.getScreenName());
        f.startActivityForResult(intent, 102);
    }
}
