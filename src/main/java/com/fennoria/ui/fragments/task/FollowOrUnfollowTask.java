/*
 * Follows or unfollows mScreenName for the tab account and reports the outcome.
 * MenuAction.UNFOLLOW calls destroyFriendship and every other action calls createFriendship. The
 * raw JSON of a non-null returned user is written to the tab account cache file
 * "profile_<screenName>.json". The post step shows the common error toast for null, or else a done
 * toast followed by loadFriendFollowerIds(true).
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.support.v4.app.i;
import android.widget.Toast;

import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.domain.MenuAction;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import jp.quasatro.a.h;

import twitter4a.TwitterException;
import twitter4a.TwitterObjectFactory;
import twitter4a.at;
import twitter4a.az;

public class FollowOrUnfollowTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, az, TimelineFragment> {
    private final MenuAction mAction;
    private final String mScreenName;

    public FollowOrUnfollowTask(TimelineFragment fragment, String screenName, MenuAction action) {
        super(fragment);

        mScreenName = screenName;
        mAction = action;
    }

    @Override
    protected az doInBackgroundWithInstanceFragment(at twitter, TimelineFragment fragment, String... dummy) throws TwitterException {
        // A missing pane info returns null without any request, which the post step shows as the
        // error toast.
        PaneInfo mPaneInfo = fragment.getPaneInfo();
        if (mPaneInfo == null) {
            h.a("FollowOrUnfollowTask.doInBackground: mPaneInfo is null");
            return null;
        }

        i activity = fragment.getActivity();
        az user = null;

        // フォロー・アンフォロー実行
        long startTime = System.currentTimeMillis();
        // Any action other than UNFOLLOW, including null, takes the follow branch.
        if (mAction == MenuAction.UNFOLLOW) {
            user = twitter.destroyFriendship(mScreenName);
            fragment.setLastTwitterRequestProfile("destroyFriendship", startTime);
        } else {
            user = twitter.createFriendship(mScreenName);
            fragment.setLastTwitterRequestProfile("createFriendship", startTime);
        }

        // キャッシュダンプ
        if (user != null) {
            // The file name embeds the screen name as given, e.g. "abc" gives "profile_abc.json".
            fragment.dumpTabAccountCacheFile(activity, "profile_" + mScreenName + ".json", TwitterObjectFactory.getRawJSON(user));
        }

        return user;
    }

    @Override
    protected void onPostExecuteWithContextFragment(az user, Context context, TimelineFragment fragment) {
        // On a dead fragment or changed user no toast is shown and the ids are not reloaded.
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }
        try {
            if (user == null) {
                showCommonTwitterErrorMessageToast();
            } else {
                // The toast text follows the same UNFOLLOW test as the request, so it matches the
                // call that was made.
                if (mAction == MenuAction.UNFOLLOW) {
                    Toast.makeText(context, R.string.unfollow_done, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.follow_done, Toast.LENGTH_SHORT).show();
                }
                fragment.getFennoRiaActivity().loadFriendFollowerIds(true);
            }
        } catch (NullPointerException e) {
            // Any NullPointerException in the toast or reload, such as from a null activity, is
            // passed to h.b and the post step ends there.
            h.b(e);
        }
    }
}
