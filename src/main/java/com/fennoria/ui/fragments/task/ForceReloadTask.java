/*
 * Forces the current timeline tab to reload from scratch by discarding every stored copy of its
 * data and then asking the fragment to reload. onPreExecute shows a progress dialog and
 * onPostExecute closes it. In the background the tab's account cache file is deleted, the
 * friend/follower id lists are reloaded for those pane types, the app and image memory caches are
 * cleared, and doDeleteTableRecords then removes the tab's tab_record rows and prunes raw_data. A
 * subclass overrides doDeleteTableRecords when a tab's rows span more than one tab id.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fennoria.PaneInfo;
import com.fennoria.common.ImageCache;
import com.fennoria.core.AppCache;
import com.fennoria.core.db.MyDatabaseUtil;
import com.fennoria.db.RawDataUtil;
import com.fennoria.domain.Stats;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskFragment;

import java.io.File;

import jp.quasatro.a.Logger;

/**
 * 現在のタブを再読み込みするタスク。
 */
public class ForceReloadTask extends MyTwitterAsyncTaskFragment<Void, Void, Void, TimelineFragment> {

    public ForceReloadTask(TimelineFragment fragment, Context ctx) {
        super(fragment);
    }

    /**
     * Deletes every tab_record row for this fragment's tab id, then runs the raw_data cleanup on
     * the same writable database. A tab id of -1 or a null database skips all of it.
     */
    protected void doDeleteTableRecords(long t, Context ctx, TimelineFragment instanceFragment) {
        long tabid = instanceFragment.getTabIdOrCreate(ctx);
        if (tabid != -1) {
            SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(ctx);
            if (db != null) {
                // Counted only after a database is obtained; the finally block pairs it with
                // incClosedDBAccessCount, so the two must stay together.
                Stats.sDBAccessingCount++;
                try {

                int count;
                
                // tab_recordを削除
                {
                    String table = "tab_record";
                    String whereClause = "tabid=?";
                    String args[] = {String.valueOf(tabid)};
                    count = db.delete(table, whereClause, args);
                    Logger.debug("ForceReloadTask: " + table + " deleted [" + count + "] [{elapsed}ms]", t);
                }

                // raw_dataを削除
                RawDataUtil.doRemoveOldAndNotRelatedRawData(ctx, db);
                Logger.debug("ForceReloadTask: raw_data deleted [{elapsed}ms]", t);
                
                } finally {
                    Stats.incClosedDBAccessCount();  // ここで開放
                }
            }
        }
    }

    @Override
    protected Void doInBackgroundFragment(TimelineFragment instanceFragment, Void... params) {

        // アカウントキャッシュ消去
        long t = System.currentTimeMillis();
        PaneInfo paneInfo = instanceFragment.getPaneInfo();
        // With no pane info nothing is deleted, but onPostExecute still clears the list and
        // reloads.
        if (paneInfo != null) {

            // アカウントキャッシュ
            {
                String filename = paneInfo.getCacheFilename();
                if (filename != null) {
                    File targetFile = instanceFragment.getTabAccountCacheFile(filename);
                    if (targetFile != null && targetFile.exists()) {
                        targetFile.delete();
                    }
                }

                Logger.debug("ForceReloadTask: cache file deleted[{elapsed}ms]", t);
            }


            // フレンド/フォロワーページの場合は、フレンド/フォロワーのIDリストを読み込み直す
            switch (paneInfo.type) {
                case FOLLOWER:
                case FOLLOW:
                    instanceFragment.getFennoRiaActivity().loadFriendFollowerIds(true);
                    Logger.debug("ForceReloadTask: start force reload of friend/follower ids[{elapsed}ms]", t);
                    break;
            }

            // メモリキャッシュ
            {
                // アプリ内キャッシュ
                AppCache.clearAllCache();

                // イメージキャッシュ
                ImageCache.clear();

                Logger.debug("ForceReloadTask: app all cache cleared[{elapsed}ms]", t);
            }

            // tab_recordおよびraw_dataを削除
            doDeleteTableRecords(t, instanceFragment.getActivity(), instanceFragment);
        }

        return null;
    }

    @Override
    protected void onPostExecuteWithContextFragment(Void result, Context context, TimelineFragment instanceFragment) {
        // Closed before the liveness check, so the dialog opened in onPreExecute is dismissed even
        // when the fragment is gone.
        myCloseProgressDialog();
        if (instanceFragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        // The list and the duplicate-check id set are emptied together, so the set matches the
        // now-empty list before doReload runs.
        instanceFragment.mStatusList.clear();
        instanceFragment.mLoadedIdSet.clear();    // 重複チェック用のIDセットクリア
        if (instanceFragment.mAdapter != null) {
            instanceFragment.mAdapter.notifyDataSetChanged();
        }
        instanceFragment.setSwipeRefreshLayoutRefreshing(false);

        Logger.debug("** ForceReloadTask: 削除完了後のリロード開始");
        instanceFragment.doReload();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The fragment reference may already be cleared, in which case no dialog is shown.
        if (mFragmentRef.get() != null) {
            myShowProgressDialog(mFragmentRef.get().getActivity(), "Loading...");
        }
    }
}
