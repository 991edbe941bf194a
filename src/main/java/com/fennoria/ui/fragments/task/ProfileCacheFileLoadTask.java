/*
 * Restores a profile pane from a cached JSON file before any network call. The background step
 * reads the tab account's profile cache file unless it is missing or more than two days old, and
 * it also loads the cached relationship. The post-execute step parses the JSON into a User, sets
 * it on the fragment and renders it. With no usable JSON, or a parse error, it schedules a network
 * reload after 100 ms. When no relationship came from cache and the profile is someone else's, it
 * starts a relationship load.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;

import com.fennoria.PaneInfo;
import com.fennoria.ui.fragments.ProfileFragment;
import com.fennoria.util.MyTwitterAsyncTaskFragment;

import java.io.File;

import jp.quasatro.util.DebugLog;

import twitter4a.TwitterException;
import twitter4a.TwitterObjectFactory;
import twitter4a.User;

public class ProfileCacheFileLoadTask extends MyTwitterAsyncTaskFragment<String, Void, String, ProfileFragment> {
    private final PaneInfo mPaneInfo;

    public ProfileCacheFileLoadTask(ProfileFragment fragment, Context context, PaneInfo paneInfo) {
        super(fragment);
        this.mPaneInfo = paneInfo;
    }

    @Override
    protected String doInBackgroundFragment(ProfileFragment fragment, String... params) {
        String rawJSON = null;

        // Each empty branch, and a false result from delayForTabLoad, leaves rawJSON null, which
        // makes onPostExecute reload from the network.
        if (mPaneInfo == null) {
            // abort
        } else if (fragment.getFennoRiaActivity() == null) {
            // abort
        } else if (fragment.delayForTabLoad(getClass().getSimpleName())) {
            String cacheFilename = fragment.getProfileCacheFilename(mPaneInfo);
            if (cacheFilename == null) {
                DebugLog.d("ProfileCacheFileLoadTask: cannot get filename");
            } else {
                DebugLog.d("ProfileCacheFileLoadTask: file[" + cacheFilename + "]");
                File cacheFile = fragment.getTabAccountCacheFile(cacheFilename);
                if (cacheFile != null && cacheFile.exists()) {
                    long elapsedSec = (System.currentTimeMillis() - cacheFile.lastModified()) / 1000;
                    // 2 * 24 * 60 * 60 = 172800 seconds, so any file last written more than two
                    // days ago is deleted rather than used.
                    if (elapsedSec > 2 * 24 * 60 * 60) {
                        // 数日経過したのでキャッシュファイルを削除する
                        DebugLog.d("ProfileCacheFileLoadTask: キャッシュファイルが数日経過しているので削除する[" + cacheFilename + "]" + " elapsed[" + elapsedSec + "s]");
                        cacheFile.delete();
                    } else {
                        DebugLog.d("ProfileCacheFileLoadTask: cache file" + " elapsed[" + elapsedSec + "s]");
                        rawJSON = fragment.loadTabAccountCacheFile(cacheFilename);

                        // relationship もファイルから読み込む
                        fragment.loadRelationshipFromCacheFile();
                    }
                } else {
                    DebugLog.d("ProfileCacheFileLoadTask: file not found");
                }
            }
        }

        return rawJSON;
    }

    @Override
    protected void onPostExecuteWithContextFragment(String rawJSON, Context context, final ProfileFragment fragment) {
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(ProfileCacheFileLoadTask.this)) {
            return;
        }

        if (rawJSON == null) {
            // ファイルが存在しないのでロードを開始する
            fragment.mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fragment.doReload();
                }
            }, 100);
            return;
        }

        try {
            User user = TwitterObjectFactory.createUser(rawJSON);
            fragment.setUser(user);

            //*** ユーザ情報の表示 ***
            fragment.doRender();

            // The relationship may already be set by the cache read in the background step; only
            // when it is not is it fetched.
            if (fragment.getRelationship() == null) {
                // show from network
                String screenName = mPaneInfo.getParam("SCREEN_NAME");
                // A null screen name is treated like the tab account's own profile, where there is
                // no relationship to fetch.
                if (screenName == null || screenName.equals(fragment.getTabAccountScreenName())) {
                    DebugLog.d("no screenname (may be me?)");
                } else {
                    new RelationshipLoadTask(fragment).parallelExecute();
                }
            }

        } catch (TwitterException e) {
            // A parse failure is logged and a reload is started.
            DebugLog.e(e);
            fragment.mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fragment.doReload();
                }
            }, 100);
        }
    }
}
