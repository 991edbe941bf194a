/*
 * Follows or unfollows a screen name in the background and reports the outcome. UNFOLLOW destroys
 * the friendship, and any other action creates one. The request time is recorded on the fragment,
 * and a non-null returned user is written as raw JSON to a cache file named after the screen name
 * for the tab account. On the main thread the result is dropped if the fragment is gone or the
 * account changed. Otherwise it shows an error or done toast, and on success asks the activity to
 * reload friend and follower ids.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.content.Context;
import android.widget.Toast;

import com.fennoria.domain.MenuAction;
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.timeline_fragment.R;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;

import org.jetbrains.annotations.NotNull;

import jp.quasatro.util.MyLog;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;
import twitter4j.User;

public class FollowOrUnfollowTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, User, TimelineFragment> {
    public final String mScreenName;
    public final MenuAction mAction;

    public FollowOrUnfollowTask(TimelineFragment f, String screenName, MenuAction action) {
        super(f);
        mScreenName = screenName;
        mAction = action;
    }

    @Override
    public User doInBackgroundWithInstanceFragment(@NotNull Twitter twitter, @NotNull TimelineFragment f, @NotNull String... params) throws TwitterException {
        f.getPaneInfo();

        long start = System.currentTimeMillis();

        // フォロー/アンフォロー
        User res;
        // Every action other than UNFOLLOW, not only a follow action, takes the create branch.
        if (mAction == MenuAction.UNFOLLOW) {
            res = twitter.destroyFriendship(mScreenName);
            f.setLastTwitterRequestProfile("destroyFriendship", start);
        } else {
            res = twitter.createFriendship(mScreenName);
            f.setLastTwitterRequestProfile("createFriendship", start);
        }

        if (res != null) {
            // プロフィールをキャッシュ保存しておく
            String fileName = "profile_" + mScreenName + ".json";
            String json = TwitterObjectFactory.getRawJSON(res);
            f.dumpTabAccountCacheFile(mContextRef.get(), fileName, json);
        }

        return res;
    }

    @Override
    public void onPostExecuteWithContextFragment(User result, @NotNull Context context, @NotNull TimelineFragment f) {
        // Only liveness and the account are checked here; this task is not tied to the fragment's
        // current-task slot.
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        try {
            if (result == null) {
                showCommonTwitterErrorMessageToast();
            } else {
                Toast toast;
                if (mAction == MenuAction.UNFOLLOW) {
                    toast = Toast.makeText(context, R.string.unfollow_done, Toast.LENGTH_SHORT);
                } else {
                    toast = Toast.makeText(context, R.string.follow_done, Toast.LENGTH_SHORT);
                }
                toast.show();

                // フォロー状態が変わっているので再取得
                f.getFennoRiaActivity().mainUseCaseProvider.autoLoadFriendFollowerIds(f.getFennoRiaActivity(), true);
            }
        } catch (NullPointerException e) {
            MyLog.e(e);
        }
    }
}
