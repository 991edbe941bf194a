/*
 * Background task that tries to show a profile from a local JSON cache before going to the
 * network. In the background it waits for the tab load delay and finds the cache file for the
 * pane. A file older than two days is deleted; otherwise its JSON is read, and the cached
 * relationship is loaded into the fragment as well. Back on the main thread, a null result
 * schedules doReload after 100 ms. JSON is parsed into a User and rendered, and if no relationship
 * is held and the pane names another user, a RelationshipLoadTask is started.
 */
package com.fennoria.timeline_fragment_impl.profile.usecase;

import android.content.Context;

import com.fennoria.domain.PaneInfo;
import com.fennoria.timeline_fragment_impl.profile.ProfileFragment;
import com.fennoria.timeline_fragment_impl.util.MyTwitterAsyncTaskFragment;

import java.io.File;

import jp.quasatro.util.MyLog;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;
import twitter4j.User;

public final class ProfileCacheFileLoadTask extends MyTwitterAsyncTaskFragment<String, Void, String, ProfileFragment> {
    private static final String LOG_TAG = "ProfileCacheFileLoadTask: ";

    /**
     * The pane whose parameters pick the cache filename and supply SCREEN_NAME.
     */
    public final PaneInfo mPaneInfo;

    public ProfileCacheFileLoadTask(@NotNull ProfileFragment profileFragment, @NotNull PaneInfo paneInfo) {
        super(profileFragment);
        Intrinsics.checkParameterIsNotNull(profileFragment, "profileFragment");
        Intrinsics.checkParameterIsNotNull(paneInfo, "mPaneInfo");
        this.mPaneInfo = paneInfo;
    }

    @Override
    public String doInBackgroundFragment(@NotNull ProfileFragment f, String... params) {
        Intrinsics.checkParameterIsNotNull(f, "f");
        Intrinsics.checkParameterIsNotNull(params, "params");
        // A missing activity yields null, which post-execute treats like a missing cache and
        // answers with a reload, unless the fragment is judged dead.
        if (f.getFennoRiaActivity() == null) {
            return null;
        }

        // タブロードディレイ
        if (!f.delayForTabLoad(ProfileCacheFileLoadTask.class.getSimpleName())) {
            return null;
        }

        String filename = f.getProfileCacheFilename(mPaneInfo);
        if (filename == null) {
            MyLog.d(LOG_TAG + "cannot get filename");
            return null;
        }
        MyLog.d(LOG_TAG + "file[" + filename + "]");

        File file = f.getTabAccountCacheFile(filename);
        if (file == null || !file.exists()) {
            MyLog.d(LOG_TAG + "file not found");
        } else {
            // キャッシュファイルが存在する場合

            // 最終更新日時を確認する (2日：172800秒)
            long last_modify = file.lastModified();
            // Age is measured in whole seconds against 2*24*60*60 = 172800. A file three days old
            // gives 259200 > 172800, so it is deleted, null is returned, and a reload follows.
            long elapsed = (System.currentTimeMillis() - last_modify) / 1000;
            if (elapsed > (long) (2 * 24 * 60 * 60)) {
                MyLog.d(LOG_TAG + "キャッシュファイルが数日経過しているので削除する[" + filename + "] elapsed[" + elapsed + "s]");
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            } else {
                MyLog.d(LOG_TAG + "cache file elapsed[" + elapsed + "s]");

                // キャッシュファイルを取得
                String json = f.loadTabAccountCacheFile(filename);
                // The relationship cache is read on this background thread too. As a result,
                // getRelationship in post-execute may already be set and the network relationship
                // load is skipped.
                f.loadRelationshipFromCacheFile();

                // 結果を通知
                return json;
            }
        }
        return null;
    }

    @Override
    public void onPostExecuteWithContextFragment(String json, @NotNull Context context, @NotNull ProfileFragment f) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(f, "f");
        // A result for a dead fragment, or for a user id that has since changed, is dropped.
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        if (json == null) {
            // キャッシュファイル無し
            f.getMHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    f.doReload();
                }
            }, 100);
        } else {
            // キャッシュファイルあり
            try {
                User user = TwitterObjectFactory.createUser(json);
                f.setUser(user);
                f.doRender();

                // Relationshipをロード
                if (f.getRelationship() == null) {
                    String screenName = mPaneInfo.getParam("SCREEN_NAME");
                    // A missing screen name, or one equal to the tab account's own, means no
                    // relationship is fetched.
                    if (screenName == null || screenName.equals(f.getTabAccountScreenName())) {
                        MyLog.d("no screenname (may be me?)");
                    } else {
                        // The relationship target is the id from the parsed cached user.
                        long targetUserId = user.getId();
                        new RelationshipLoadTask(f, targetUserId).parallelExecute();
                    }
                }
            } catch (TwitterException e) {
                // A parse failure is logged and a network reload is posted, as for a missing cache.
                MyLog.e(e);
                f.getMHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        f.doReload();
                    }
                }, 100);
            }
        }
    }
}
