/*
 * Reads the cached relationship between the tab account and the profile's user, then renders or
 * fetches it. The background step loads the relationship cache file into the fragment unless the
 * file is missing or more than two days old, and returns whatever relationship the fragment then
 * holds. A non-null result renders the profile. A null result starts a network relationship load,
 * unless there is no screen name or it is the account's own.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;

import com.fennoria.PaneInfo;
import com.fennoria.ui.fragments.ProfileFragment;
import com.fennoria.util.MyTwitterAsyncTaskFragment;

import java.io.File;

import jp.quasatro.util.DebugLog;

import twitter4a.Relationship;

public class ProfileRelationCacheFileLoadTask extends MyTwitterAsyncTaskFragment<String, Void, Relationship, ProfileFragment> {
    private final PaneInfo mPaneInfo;

    public ProfileRelationCacheFileLoadTask(ProfileFragment fragment, Context context, PaneInfo paneInfo) {
        super(fragment);
        this.mPaneInfo = paneInfo;
    }

    @Override
    protected Relationship doInBackgroundFragment(ProfileFragment fragment, String... params) {
        if (mPaneInfo == null) {
            // abort
        } else if (fragment.getFennoRiaActivity() == null) {
            // abort
        } else if (fragment.delayForTabLoad(getClass().getSimpleName())) {
            String cacheFilename = fragment.getRelationshipCacheFilename(mPaneInfo);
            if (cacheFilename == null) {
                DebugLog.d("ProfileRelationCacheFileLoadTask: cannot get filename");
            } else {
                DebugLog.d("ProfileRelationCacheFileLoadTask: file[" + cacheFilename + "]");
                File cacheFile = fragment.getTabAccountCacheFile(cacheFilename);
                if (cacheFile != null && cacheFile.exists()) {
                    long elapsedSec = (System.currentTimeMillis() - cacheFile.lastModified()) / 1000;
                    // 2 * 24 * 60 * 60 = 172800 seconds: an older file is deleted and treated as
                    // absent.
                    if (elapsedSec > 2 * 24 * 60 * 60) {
                        // 数日経過したのでキャッシュファイルを削除する
                        DebugLog.d("ProfileRelationCacheFileLoadTask: キャッシュファイルが数日経過しているので削除する[" + cacheFilename + "]" + " elapsed[" + elapsedSec + "s]");
                        cacheFile.delete();
                        return null;
                    } else {
                        DebugLog.d("ProfileRelationCacheFileLoadTask: cache file" + " elapsed[" + elapsedSec + "s]");
                        // Fills the fragment's relationship as a side effect; the value is read
                        // back from the fragment below instead of being returned by this call.
                        fragment.loadRelationshipFromCacheFile(cacheFilename);
                    }
                } else {
                    DebugLog.d("ProfileRelationCacheFileLoadTask: file not found");
                    return null;
                }
            }

            // Also reached when no filename could be made, in which case this returns whatever
            // relationship the fragment already held.
            return fragment.getRelationship();

        }

        return null;
    }

    @Override
    protected void onPostExecuteWithContextFragment(Relationship relationship, Context context, final ProfileFragment fragment) {
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(ProfileRelationCacheFileLoadTask.this)) {
            return;
        }

        if (relationship == null) {
            // ファイルが存在しないのでロードを開始する
            // show from network
            String screenName = mPaneInfo == null ? null : mPaneInfo.getParam("SCREEN_NAME");
            if (screenName == null || screenName.equals(fragment.getTabAccountScreenName())) {
                DebugLog.d("no screenname (may be me?)");
            } else {
                new RelationshipLoadTask(fragment).parallelExecute();
            }
        }
        else {
            //*** ユーザ情報の表示 ***
            fragment.doRender();
        }
    }
}
