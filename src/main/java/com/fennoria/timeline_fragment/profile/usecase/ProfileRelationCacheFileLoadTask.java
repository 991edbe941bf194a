/*
 * Loads a profile's relationship from the tab account's cache, or falls back to a network
 * RelationshipLoadTask. In the background it waits for the tab to settle. When a cache file name
 * exists, it deletes files older than 172800 seconds (48 hours) and otherwise loads the file into
 * the fragment. It then returns whatever relationship the fragment holds.
 */
package com.fennoria.timeline_fragment.profile.usecase;

import android.content.Context;
import android.support.annotation.NonNull;

import com.fennoria.domain.PaneInfo;
import com.fennoria.timeline_fragment.profile.ProfileFragment;
import com.fennoria.timeline_fragment.util.MyTwitterAsyncTaskFragment;

import java.io.File;

import jp.quasatro.util.MyLog;

import twitter4j.Relationship;

// **** ⊿. Relatonshipキャッシュ読み込み
public class ProfileRelationCacheFileLoadTask extends MyTwitterAsyncTaskFragment<String, Void, Relationship, ProfileFragment> {

    @NonNull
    public final PaneInfo mPaneInfo;

    public ProfileRelationCacheFileLoadTask(@NonNull ProfileFragment f, Context context, @NonNull PaneInfo paneInfo) {
        super(f);
        this.mPaneInfo = paneInfo;
    }

    @Override
    public Relationship doInBackgroundFragment(ProfileFragment f, String... params) {
        if (f.getFennoRiaActivity() == null) return null;

        // 画面描画安定待ち
        if (!f.delayForTabLoad(ProfileRelationCacheFileLoadTask.class.getSimpleName())) return null;

        // キャッシュファイルあるか？
        String filename = f.getRelationshipCacheFilename(mPaneInfo);
        // With no file name nothing is read, and the result is the relationship the fragment
        // already had, which may be non-null from an earlier load.
        if (filename == null) {
            MyLog.d("ProfileRelationCacheFileLoadTask: cannot get filename");
        } else {
            MyLog.d("ProfileRelationCacheFileLoadTask: file[" + filename + "]");
            File file = f.getTabAccountCacheFile(filename);
            if (file == null || !file.exists()) {
                MyLog.d("ProfileRelationCacheFileLoadTask: file not found");
                return null;
            }

            // 2日以上経過したキャッシュファイルは削除する
            long elapsedSec = (System.currentTimeMillis() - file.lastModified()) / 1000;
            if (elapsedSec > 172800) {
                MyLog.d("ProfileRelationCacheFileLoadTask: キャッシュファイルが数日経過しているので削除する[" + filename + "] elapsed[" + elapsedSec + "s]");
                file.delete();
                return null;
            }
            MyLog.d("ProfileRelationCacheFileLoadTask: cache file elapsed[" + elapsedSec + "s]");
            f.loadRelationshipFromCacheFile(filename);
        }

        // The fragment's field is returned rather than a parsed value, so a cache load counts here
        // only if it set that field.
        return f.getRelationship();
    }

    @Override
    public void onPostExecuteWithContextFragment(Relationship ret, Context context, ProfileFragment f) {
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) return;

        // A null result requests the relationship over the network unless the pane has no screen
        // name or names the tab's own account; a non-null one needs only doRender.
        if (ret == null) {
            // キャッシュなし -> ロード
            // ScreenNameを取得
            String screenName = mPaneInfo.getParam("SCREEN_NAME");
            if (screenName == null || screenName.equals(f.getTabAccountScreenName())) {
                MyLog.d("no screenname (may be me?)");
            } else {
                // 再ロード
                new RelationshipLoadTask(f).parallelExecute();
            }
        } else {
            // キャッシュありなので再描画
            f.doRender();
        }
    }
}
