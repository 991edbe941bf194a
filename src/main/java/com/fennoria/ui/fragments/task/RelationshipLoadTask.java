/*
 * Fetches the friendship between the tab account and the profile's user on a background thread,
 * caches its raw JSON and then hands it to the ProfileFragment on the main thread. The background
 * step returns null when there is no pane info or when the profile is the tab account itself, and
 * the post step treats any null as a failure and shows the failure toast. After a render in the
 * foreground, it compares the returned follow flags with the cached friend and follower ids. If
 * they disagree, it asks the activity to force a reload of those ids.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.support.v4.app.i;
import android.widget.Toast;

import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.core.AppCache;
import com.fennoria.core.util.FriendFollowerIds;
import com.fennoria.ui.fragments.ProfileFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import jp.quasatro.a.h;

import twitter4a.TwitterException;
import twitter4a.TwitterObjectFactory;
import twitter4a.ac;
import twitter4a.at;

public class RelationshipLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ac, ProfileFragment> {

    public RelationshipLoadTask(ProfileFragment fragment) {
        super(fragment);
    }

    @Override
    protected ac doInBackgroundWithInstanceFragment(at twitter, ProfileFragment fragment, String... strings) throws TwitterException {
        // Stays null on every early exit, and the post step reads null as a failed load.
        ac result = null;

        // タブ設定情報
        PaneInfo paneInfo = fragment.getPaneInfo();
        if (paneInfo == null) {
            h.a("RelationshipLoadTask.doInBackground: mPaneInfo is null");
            return result;
        }

        i activity = fragment.getActivity();

        String screenName = paneInfo.getParam("SCREEN_NAME");
        // The request is skipped when the pane has no screen name or names the tab account itself,
        // because the source of the friendship is the account's own screen name; result then stays
        // null.
        if (screenName != null && !screenName.equals(fragment.getTabAccountScreenName())) {
            long start = System.currentTimeMillis();
            // The source is the screen name that the twitter argument reports for itself, and the
            // target is the profile's screen name, so the source flags describe the tab account's
            // side.
            result = twitter.showFriendship(twitter.getScreenName(), screenName);

            // Records the request name with the start time taken just before the call.
            fragment.setLastTwitterRequestProfile("showFriendship", start);

            // A null filename skips only the cache write; the result is still returned.
            String cacheFilename = fragment.getRelationshipCacheFilename(paneInfo);
            if (cacheFilename != null) {
                fragment.dumpTabAccountCacheFile(activity, cacheFilename, TwitterObjectFactory.getRawJSON(result));
                h.e("saved[" + cacheFilename + "], wantRetweets[" + result.isSourceWantRetweets() + "]");
            }
        } else {
            h.a("no screenname (may be me?)");
        }

        return result;
    }

    @Override
    protected void onPostExecuteWithContextFragment(ac result, Context context, ProfileFragment fragment) {
        // Nothing runs when the fragment is gone or its account changed while the task was
        // running.
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this) == false) {
            try {
                if (result == null) {
                    // 通信エラー等
                    Toast.makeText(context, R.string.common_failed_message, 0).show();
                } else {
                    // Viewに展開する

                    fragment.setRelationship(result);

                    h.e("relationship loaded, wantRetweets[" + result.isSourceWantRetweets() + "]");

                    // バックグラウンドへ遷移済みなら処理しない
                    FennoRia fennoRia = fragment.getFennoRiaActivity();
                    // The relationship is stored before this check, so it is kept even when
                    // rendering is skipped in the background.
                    if (fennoRia == null || !fennoRia.mIsForeground) {
                        h.c("バックグラウンドなので終了する");
                        return;
                    }

                    fragment.doRender();

                    fennoRia.onFennoRiaPageLoaded();

                    // Only reached after a foreground render, so a completion in the background
                    // never triggers the id reload.
                    loadFriendFollowerIdsIfChanged(fragment, result);
                }
            } catch (NullPointerException e) {
                h.b(e);
            }
        }
    }

    // フレンド・フォロー関係が内部一覧と異なる場合は強制リロードする
    private void loadFriendFollowerIdsIfChanged(ProfileFragment fragment, ac result) {
        long tabAccountUserId = fragment.mTabAccountId;
        FriendFollowerIds friendFollowerIds = AppCache.getFriendFollowerIds(tabAccountUserId);
        long targetUserId = result.getTargetUserId(); // 関係をチェックするユーザID
        h.a("loadFriendFollowerIdsIfChanged: source user id[" + result.getSourceUserId() + ":" + tabAccountUserId + "]"
                + " target user id[" + result.getTargetUserId() + "]"
                + " following[" + result.isSourceFollowingTarget() + ":" + friendFollowerIds.isFollowing(targetUserId) + "]"
                + " followed[" + result.isSourceFollowedByTarget() + ":" + friendFollowerIds.isFollowed(targetUserId) + "]");
        // A reload is forced when any of three checks fails: the source id is not the tab account,
        // or either follow flag differs from the cache. Example: the server says the account
        // follows the target but isFollowing returns false, so the second equality fails, the
        // whole conjunction is false and loadFriendFollowerIds(true) runs.
        if (!(result.getSourceUserId() == tabAccountUserId &&
                result.isSourceFollowingTarget() == friendFollowerIds.isFollowing(targetUserId) &&
                result.isSourceFollowedByTarget() == friendFollowerIds.isFollowed(targetUserId))) {
            h.a("loadFriendFollowerIdsIfChanged: フォロー・フォロワー関係が内部一覧と異なるので強制リロードします");
            fragment.getFennoRiaActivity().loadFriendFollowerIds(true);
        }
    }
}
