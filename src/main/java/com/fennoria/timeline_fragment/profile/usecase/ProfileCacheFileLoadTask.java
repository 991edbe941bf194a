/*
 * Reads a profile from the tab account's cache file and renders it without a network request,
 * falling back to ProfileFragment.doReload when there is no usable cache. The background step
 * waits for the tab to settle and finds the cache file named for the pane. If the file is older
 * than 172800 seconds (48 hours) it is deleted; otherwise its JSON text is returned and the cached
 * relationship is loaded into the fragment. The result step turns the JSON into a User and renders
 * it. It starts a RelationshipLoadTask only when no relationship was cached and the pane names an
 * account other than the tab's own.
 */
package com.fennoria.timeline_fragment.profile.usecase;

import android.content.Context;
import android.support.annotation.NonNull;

import com.fennoria.domain.PaneInfo;
import com.fennoria.timeline_fragment.profile.ProfileFragment;
import com.fennoria.timeline_fragment.util.MyTwitterAsyncTaskFragment;

import java.io.File;

import jp.quasatro.util.MyLog;

import lombok.val;

import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;

// キャッシュ読み込み
public class ProfileCacheFileLoadTask extends MyTwitterAsyncTaskFragment<String, Void, String, ProfileFragment> {

    @NonNull
    public final PaneInfo mPaneInfo;

    public ProfileCacheFileLoadTask(@NonNull ProfileFragment f, Context context, @NonNull PaneInfo paneInfo) {
        super(f);
        this.mPaneInfo = paneInfo;
    }

    @Override
    public String doInBackgroundFragment(ProfileFragment f, String... params) {
        if (f.getFennoRiaActivity() == null) return null;

        // 画面描画安定待ち
        if (!f.delayForTabLoad(ProfileCacheFileLoadTask.class.getSimpleName())) return null;

        val filename = f.getProfileCacheFilename(mPaneInfo);
        if (filename == null) {
            MyLog.d("ProfileCacheFileLoadTask: cannot get filename");
            return null;
        }
        MyLog.d("ProfileCacheFileLoadTask: file[" + filename + "]");

        File file = f.getTabAccountCacheFile(filename);
        if (file == null || !file.exists()) {
            MyLog.d("ProfileCacheFileLoadTask: file not found");
            return null;
        }

        // 2日以上経過したキャッシュファイルは削除する
        long elapsedSec = (System.currentTimeMillis() - file.lastModified()) / 1000;
        // Example: a file modified 50 hours ago gives 180000 seconds, which is over 172800, so the
        // file is deleted and null is returned, which triggers a reload.
        if (elapsedSec > 172800) {
            MyLog.d("ProfileCacheFileLoadTask: キャッシュファイルが数日経過しているので削除する[" + filename + "] elapsed[" + elapsedSec + "s]");
            file.delete();
            return null;
        }
        MyLog.d("ProfileCacheFileLoadTask: cache file elapsed[" + elapsedSec + "s]");

        val ret = f.loadTabAccountCacheFile(filename);
        // Relationshipファイルも読み込む
        f.loadRelationshipFromCacheFile();
        return ret;
    }

    @Override
    public void onPostExecuteWithContextFragment(String cachedJsonData, Context context, @NonNull ProfileFragment f) {
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) return;

        if (cachedJsonData == null) {
            // キャッシュファイルなし
            f.getMHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    f.doReload();
                }
            }, 100);
        } else {
            // キャッシュファイルファイルがあったのでTwitterとのアクセス無しで再描画
            try {
                f.setUser(TwitterObjectFactory.createUser(cachedJsonData));
                f.doRender();

                // Relationshipもなければ追加ロード
                if (f.getRelationship() == null) {
                    // ScreenNameを取得
                    String screenName = mPaneInfo.getParam("SCREEN_NAME");
                    // A missing screen name, or the tab account's own name, skips the relationship
                    // load; the rendered profile stays without one.
                    if (screenName == null || screenName.equals(f.getTabAccountScreenName())) {
                        MyLog.d("no screenname (may be me?)");
                    } else {
                        // 再ロード
                        new RelationshipLoadTask(f).parallelExecute();
                    }
                }
            } catch (TwitterException e) {
                // Cached JSON that cannot be parsed is logged, and a network reload follows.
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
