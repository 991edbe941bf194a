/*
 * Loads the follow relationship for a profile from a local cache file, falling back to the
 * network. In the background it checks the activity and the tab load delay, then finds the
 * relationship cache file. A file older than two days is deleted and null is returned; a fresh
 * file is read into the fragment. The fragment's current relationship is then returned, including
 * when no filename could be found. On the main thread, null starts a RelationshipLoadTask for
 * targetUserId, unless the screen name is missing or the tab account's own. A non-null result only
 * re-renders.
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

import twitter4j.Relationship;

public final class ProfileRelationCacheFileLoadTask
        extends MyTwitterAsyncTaskFragment<String, Void, Relationship, ProfileFragment> {
    private static final String LOG_TAG = "ProfileRelationCacheFileLoadTask: ";

    public final PaneInfo mPaneInfo;
    /**
     * The user whose relationship is fetched from the network when the cache yields none.
     */
    public final long targetUserId;

    public ProfileRelationCacheFileLoadTask(
            @NotNull ProfileFragment profileFragment,
            @NotNull PaneInfo paneInfo,
            long targetUserId) {
        super(profileFragment);
        Intrinsics.checkParameterIsNotNull(profileFragment, "profileFragment");
        Intrinsics.checkParameterIsNotNull(paneInfo, "mPaneInfo");
        this.mPaneInfo = paneInfo;
        this.targetUserId = targetUserId;
    }

    @Override
    public Relationship doInBackgroundFragment(@NotNull ProfileFragment f, String... params) {
        Intrinsics.checkParameterIsNotNull(f, "f");
        Intrinsics.checkParameterIsNotNull(params, "params");
        if (f.getFennoRiaActivity() == null) {
            return null;
        }

        // タブロードディレイ
        if (!f.delayForTabLoad(ProfileRelationCacheFileLoadTask.class.getSimpleName())) {
            return null;
        }

        String filename = f.getRelationshipCacheFilename(mPaneInfo);
        // There is no return here, so a missing filename falls through and returns whatever
        // relationship the fragment already holds.
        if (filename == null) {
            MyLog.d(LOG_TAG + "cannot get filename");
        } else {
            MyLog.d(LOG_TAG + "file[" + filename + "]");

            File file = f.getTabAccountCacheFile(filename);
            if (file == null || !file.exists()) {
                MyLog.d(LOG_TAG + "file not found");
                return null;
            } else {
                // キャッシュファイルが存在する場合

                // 最終更新日時を確認する (2日：172800秒)
                long last_modify = file.lastModified();
                long elapsed = (System.currentTimeMillis() - last_modify) / 1000;
                // Same 172800-second (two-day) limit as the profile cache.
                if (elapsed > (long) (2 * 24 * 60 * 60)) {
                    MyLog.d(LOG_TAG + "キャッシュファイルが数日経過しているので削除する[" + filename + "] elapsed[" + elapsed + "s]");
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                    return null;
                } else {
                    MyLog.d(LOG_TAG + "cache file elapsed[" + elapsed + "s]");

                    // キャッシュファイルを取得
                    f.loadRelationshipFromCacheFile(filename);
                }
            }
        }

        // 結果を通知
        return f.getRelationship();
    }

    @Override
    public void onPostExecuteWithContextFragment(
            Relationship relationship,
            @NotNull Context context,
            @NotNull ProfileFragment f
    ) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(f, "f");
        // A result for a dead fragment, or for a changed user id, is dropped.
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        if (relationship == null) {
            // キャッシュファイル無し

            // Relationshipをロード
            String screenName = mPaneInfo.getParam("SCREEN_NAME");
            if (screenName == null || screenName.equals(f.getTabAccountScreenName())) {
                MyLog.d("no screenname (may be me?)");
            } else {
                new RelationshipLoadTask(f, targetUserId).parallelExecute();
            }
        } else {
            // キャッシュファイルあり
            f.doRender();
        }
    }
}
