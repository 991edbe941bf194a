/*
 * Fetches a profile from Twitter with twitter4j's showUser and shows it in a ProfileFragment. The
 * background step looks up the pane's screen name, falling back to the authenticated account's own
 * screen name when it is absent. It records the request with the fragment and writes the user's
 * raw JSON to the cache file named at construction. The result step acts only if the fragment is
 * alive and this task is still its current task. It then stores the user; while the activity is in
 * the foreground it also renders, starts a RelationshipLoadTask for accounts other than the tab's
 * own, and reports the page as loaded.
 */
package com.fennoria.timeline_fragment.profile.usecase;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.timeline_fragment.R;
import com.fennoria.timeline_fragment.profile.ProfileFragment;

import jp.quasatro.util.MyLog;

import lombok.val;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;
import twitter4j.User;

// プロフィールロード
public class ProfileLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, User, ProfileFragment> {

    // キャッシュファイル名
    public final String mCacheFilename;

    public ProfileLoadTask(@NonNull ProfileFragment f, String cacheFilename) {
        super(f);
        this.mCacheFilename = cacheFilename;
    }

    @Override
    public User doInBackgroundWithInstanceFragment(Twitter twitter, @NonNull ProfileFragment f, String... params) throws TwitterException {
        // ScreenNameを取得
        val screenName = f.getPaneInfo().getParam("SCREEN_NAME");

        long timeStart = System.currentTimeMillis();
        User user = twitter.showUser(screenName != null ? screenName : twitter.getScreenName());
        f.setLastTwitterRequestProfile("showUser", timeStart);

        val json = TwitterObjectFactory.getRawJSON(user);
        // Written before returning, so a later cache load of this same file name can render
        // without a request.
        f.dumpTabAccountCacheFile(mContextRef.get(), mCacheFilename, json);

        return user;
    }

    @Override
    public void onPostExecuteWithContextFragment(User result, Context context, ProfileFragment f) {
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) return;

        if (!f.unsetCurrentTask(ProfileLoadTask.this)) return;   // 自分が待機中のタスクでなければ何もしない(キャンセルされている)

        try {
            if (result == null) {
                Toast.makeText(f.getActivity(), R.string.common_failed_message, Toast.LENGTH_SHORT).show();
            } else {
                // The user is stored even when the activity is in the background; only rendering,
                // the relationship load and the page-loaded notice are skipped.
                f.setUser(result);

                val fennoRia = f.getFennoRiaActivity();
                if (fennoRia == null
                        || !fennoRia.getMIsForeground()     // バックグラウンド状態ならば終了する
                        ) {
                    MyLog.w("バックグラウンドなので終了する");
                    return;
                }

                // 再描画
                f.doRender();

                // Relationshipロード
                {
                    String screenName = f.getPaneInfo().getParam("SCREEN_NAME");
                    if (screenName == null || screenName.equals(f.getTabAccountScreenName())) {
                        MyLog.d("no screenname (may be me?)");
                    } else {
                        new RelationshipLoadTask(f).parallelExecute();
                    }
                }

                // ページロードされた通知
                fennoRia.onFennoRiaPageLoaded();
            }
        } catch (NullPointerException e) {
            MyLog.e(e);
        }
    }
}
