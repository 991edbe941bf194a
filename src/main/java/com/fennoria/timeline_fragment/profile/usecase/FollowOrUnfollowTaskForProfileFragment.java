/*
 * Toggles following of the profile shown in a ProfileFragment and refreshes the profile
 * afterwards. The background step picks unfollow or follow from the fragment's current
 * relationship and records the request with the fragment. It also writes the returned user's raw
 * JSON to the profile cache file. The result step then shows a toast, stores the user and starts a
 * RelationshipLoadTask so the relationship catches up with the change.
 */
package com.fennoria.timeline_fragment.profile.usecase;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.domain.PaneInfo;
import com.fennoria.timeline_fragment.R;
import com.fennoria.timeline_fragment.profile.ProfileFragment;

import jp.quasatro.util.MyLog;

import lombok.val;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;
import twitter4j.User;

/**
 * プロフィール画面のフォロー/フォロー解除タスク
 */
public class FollowOrUnfollowTaskForProfileFragment extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, User, ProfileFragment> {

    public FollowOrUnfollowTaskForProfileFragment(@NonNull ProfileFragment f) {
        super(f);
    }

    @Override
    public User doInBackgroundWithInstanceFragment(Twitter twitter, @NonNull ProfileFragment f, String... params) throws TwitterException {
        val paneInfo = f.getPaneInfo();

        // Without a relationship the direction can't be chosen; the null result makes
        // onPostExecute show the failure toast.
        if (f.getRelationship() == null) {
            MyLog.d("FollowOrUnfollowTaskForProfileFragment.doInBackground: mRelationship is null");
            return null;
        }

        val screenName = paneInfo.getParam("SCREEN_NAME");

        val timeStart = System.currentTimeMillis();
        User user;
        String type;
        if (f.getRelationship().isSourceFollowingTarget()) {
            user = twitter.destroyFriendship(screenName);
            type = "destroyFriendship";
        } else {
            user = twitter.createFriendship(screenName);
            type = "createFriendship";
        }
        // Recorded with the start time taken before the call, so the request type and its start
        // time reach the fragment whenever the call returns, even with a null user.
        f.setLastTwitterRequestProfile(type, timeStart);

        // JSON ロード成功
        if (user != null) {
            // キャッシュファイル保存
            val filename = f.getProfileCacheFilename(paneInfo);
            // With no cache file name the user is still returned, just not cached.
            if (filename != null) {
                val json = TwitterObjectFactory.getRawJSON(user);
                f.dumpTabAccountCacheFile(mContextRef.get(), filename, json);
            }
        }

        return user;
    }

    @Override
    public void onPostExecuteWithContextFragment(@Nullable User result, @NonNull Context context, @NonNull ProfileFragment f) {
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) return;

        // A NullPointerException anywhere in this block, for example from getRelationship()
        // returning null, is only logged.
        try {
            if (result == null) {
                Toast.makeText(f.getActivity(), R.string.common_failed_message, Toast.LENGTH_SHORT).show();
            } else {
                // The relationship still holds the state from before the request here, since it is
                // reloaded only below, so a following state means the unfollow just succeeded.
                if (f.getRelationship().isSourceFollowingTarget()) {
                    Toast.makeText(f.getActivity(), R.string.unfollow_done, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(f.getActivity(), R.string.follow_done, Toast.LENGTH_SHORT).show();
                }

                // mUser更新
                f.setUser(result);

                // 再ロード
                new RelationshipLoadTask(f).parallelExecute();
            }
        } catch (NullPointerException e) {
            MyLog.e(e);
        }
    }
}
