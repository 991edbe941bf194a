/*
 * Sends a follow or unfollow request for the user shown in a ProfileFragment, choosing the call
 * from the fragment's current relationship, and then refreshes the profile. In the background step
 * the pane's SCREEN_NAME is the target, the returned user's raw JSON overwrites the profile cache
 * file, and that user is returned; a null result means a precondition failed. The post-execute
 * step shows a toast, hands the user to the fragment and starts a RelationshipLoadTask, because
 * the relationship the choice was based on no longer matches.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.ui.fragments.ProfileFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import jp.quasatro.a.Logger;

import twitter4a.Twitter;
import twitter4a.TwitterException;
import twitter4a.TwitterObjectFactory;
import twitter4a.User;

/**
 * フォロー/フォロー解除タスク。成功時はユーザ情報が返る。
 *
 */
public class FollowOrUnfollowTaskForProfileFragment extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, User, ProfileFragment> {

    public FollowOrUnfollowTaskForProfileFragment(ProfileFragment fragment) {
        super(fragment);
    }

    // バックグラウンド処理
    @Override
    protected User doInBackgroundWithInstanceFragment(Twitter twitter, ProfileFragment instanceFragment, String... args) throws TwitterException {
        PaneInfo paneInfo = instanceFragment.getPaneInfo();
        // Without the pane there is no target, and without the relationship there is no way to
        // pick the direction, so null is returned and the post-execute step shows the failure
        // toast.
        if (paneInfo == null) {
            Logger.debug("FollowOrUnfollowTaskForProfileFragment.doInBackground: mPaneInfo is null");
            return null;
        }
        if (instanceFragment.getRelationship() == null) {
            Logger.debug("FollowOrUnfollowTaskForProfileFragment.doInBackground: mRelationship is null");
            return null;
        }
        
        String targetScreenName = paneInfo.getParam("SCREEN_NAME");

        // follow/follow_out
        User user = null;
        final FragmentActivity activity = instanceFragment.getActivity();
        // Start time of the request, passed with the API name to setLastTwitterRequestProfile once
        // the call returns.
        long t = System.currentTimeMillis();
        // If the account already follows the target, this action unfollows through
        // destroyFriendship; otherwise it follows through createFriendship.
        if (instanceFragment.getRelationship().isSourceFollowingTarget()) {
            // リクエスト送信
            user = twitter.destroyFriendship(targetScreenName);
            instanceFragment.setLastTwitterRequestProfile("destroyFriendship", t);
        } else {
            // リクエスト送信
            user = twitter.createFriendship(targetScreenName);
            instanceFragment.setLastTwitterRequestProfile("createFriendship", t);
        }
        
        if (user != null) {
            // キャッシュ更新
            String filename = instanceFragment.getProfileCacheFilename(paneInfo);
            // The cache is rewritten only when the fragment yields a filename, so the next profile
            // load reads the user as returned after the change.
            if (filename != null) {
                instanceFragment.dumpTabAccountCacheFile(activity, filename, TwitterObjectFactory.getRawJSON(user));
            }
        }

        return user;
    }

    @Override
    protected void onPostExecuteWithContextFragment(User result, Context context, ProfileFragment callingFragment) {
        if (callingFragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }
        
        try {
            if (result == null) {
                Toast.makeText(callingFragment.getActivity(), R.string.common_failed_message, Toast.LENGTH_SHORT).show();
            } else {
                // The relationship has not been reloaded yet, so it still holds the state from
                // before the request: following here means the action just done was an unfollow.
                if (callingFragment.getRelationship().isSourceFollowingTarget()) {
                    Toast.makeText(callingFragment.getActivity(), R.string.unfollow_done, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(callingFragment.getActivity(), R.string.follow_done, Toast.LENGTH_SHORT).show();
                }
                
                // View 再初期化
                callingFragment.setUser(result);
                
                // リレーションシップを再取得
                RelationshipLoadTask task = new RelationshipLoadTask(callingFragment);
                task.parallelExecute();
            }
        } catch (NullPointerException e) {
            Logger.error(e);
        }
    }

}
