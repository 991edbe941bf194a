package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.ui.fragments.ProfileFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import jp.quasatro.util.DebugLog;

import twitter4a.TwitterException;
import twitter4a.TwitterObjectFactory;
import twitter4a.Twitter;
import twitter4a.User;

/**
 * Fetches a profile from Twitter by the pane's SCREEN_NAME parameter, falling back to the
 * signed-in account, and writes the raw JSON to a cache file named at construction. If this is
 * still the fragment's current task, the result is stored on the fragment. It is rendered, a
 * relationship load is started for someone else's profile, and page-loaded is reported only while
 * the activity is in the foreground. A null user shows a short failure toast.
 */
public class ProfileLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, User, ProfileFragment> {
    private final String mCacheFilename;

    public ProfileLoadTask(ProfileFragment fragment, String cacheFilename) {
        super(fragment);
        this.mCacheFilename = cacheFilename;
    }

    @Override
    protected User doInBackgroundWithInstanceFragment(Twitter twitter, ProfileFragment fragment, String... params) throws TwitterException {
        PaneInfo paneInfo = fragment.getPaneInfo();
        if (paneInfo == null) {
            DebugLog.d("ProfileLoadTask.doInBackground: mPaneInfo is null");
            return null;
        }

        FragmentActivity activity = fragment.getActivity();

        // 画面名が無ければ自分自身を取得する
        String screenName = paneInfo.getParam("SCREEN_NAME");
        long threadId = System.currentTimeMillis();
        // A missing SCREEN_NAME means the signed-in account's own profile.
        User user = twitter.showUser(screenName == null ? twitter.getScreenName() : screenName);
        fragment.setLastTwitterRequestProfile("showUser", threadId);

        // dump cache file
        String json = TwitterObjectFactory.getRawJSON(user);
        // The response is written to the cache before returning, so a later cache-file load can
        // skip the network.
        fragment.dumpTabAccountCacheFile(activity, mCacheFilename, json);

        return user;
    }

    @Override
    protected void onPostExecuteWithContextFragment(User user, Context context, ProfileFragment fragment) {
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(ProfileLoadTask.this)) {
            return;
        } else {
            // A false result means a newer task replaced this one, so its result is dropped.
            if (fragment.unsetCurrentTask(ProfileLoadTask.this) == false) {
                // 既に新しいタスクが動いている場合のみ、既存タスク完了時の onPostExecute() は処理をスキップする
                return;
            }
        }

        try {
            if (user == null) {
                // show error toast
                Toast.makeText(fragment.getActivity(), R.string.common_failed_message, Toast.LENGTH_SHORT).show();
                return;
            }

            // The user is stored even when the activity is in the background, so a later render
            // can use it; only the drawing is skipped.
            fragment.setUser(user);

            FennoRia fennoRiaActivity = fragment.getFennoRiaActivity();
            if (fennoRiaActivity != null && fennoRiaActivity.mIsForeground) {
                //********************************************************************************
                // ユーザ画面の表示
                //********************************************************************************
                fragment.doRender();

                // relationship
                String screenName = fragment.getPaneInfo().getParam("SCREEN_NAME");
                // No relationship is fetched for one's own profile or when no screen name was
                // given.
                if (screenName == null || screenName.equals(fragment.getTabAccountScreenName())) {
                    DebugLog.d("no screenname (may be me?)");
                } else {
                    // 相手と自分との関係を取得
                    new RelationshipLoadTask(fragment).parallelExecute();
                }

                // onPageLoaded()も呼ぶ
                fennoRiaActivity.onFennoRiaPageLoaded();
            } else {
                DebugLog.w("バックグラウンドなので終了する");
            }
        } catch (NullPointerException e) {
            DebugLog.e(e);
        }
    }
}
