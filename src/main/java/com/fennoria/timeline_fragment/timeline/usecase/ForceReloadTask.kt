/*
 * Wipes a tab's cached data and reloads it from the newest entry, with a progress dialog shown
 * meanwhile. The background step deletes the tab's cache file and, for follow and follower panes,
 * loads friend/follower ids again. It also clears AppCache and ImageCache and deletes the tab's
 * database records. Afterwards, on the UI thread, it empties the in-memory list and then calls
 * doReload.
 */
package com.fennoria.timeline_fragment.timeline.usecase

import android.content.Context
import com.fennoria.common.ImageCache
import com.fennoria.core.AppCache
import com.fennoria.domain.PaneType
import com.fennoria.timeline_fragment.timeline.TimelineFragment
import com.fennoria.timeline_fragment.util.MyTwitterAsyncTaskFragment
import jp.quasatro.util.MyLog

// Title: 強制更新
internal class ForceReloadTask(f: TimelineFragment) : MyTwitterAsyncTaskFragment<Void, Void, Void, TimelineFragment>(f) {
    override fun onPreExecute() {
        super.onPreExecute()

        // The fragment is only reachable through mFragmentRef, so the dialog is shown only if the
        // fragment still exists.
        if (mFragmentRef.get() != null) {
            myShowProgressDialog(mFragmentRef.get()?.activity, "Loading...")
        }
    }

    override fun doInBackgroundFragment(f: TimelineFragment, vararg params: Void): Void? {
        val startMs = System.currentTimeMillis()

        // (1) キャッシュファイルを削除
        val pane = f.paneInfo
        pane.cacheFilename?.let { cacheFilename ->
            f.getTabAccountCacheFile(cacheFilename)?.let {file ->
                if (file.exists()) {
                    file.delete()
                }
            }
        }
        MyLog.dWithElapsedTime("ForceReloadTask: cache file deleted[{elapsed}ms]", startMs)

        // (2) 画面単位の追加処理
        when (pane.type) {
            // Only follow and follower panes do extra work here: friend/follower ids are loaded
            // again, with true passed as the flag.
            PaneType.FOLLOW, PaneType.FOLLOWER -> {
                // フォロー/フォロワーを再取得する
                f.fennoRiaActivity?.mainUseCaseProvider?.autoLoadFriendFollowerIds(f.fennoRiaActivity!!, true)
                MyLog.dWithElapsedTime("ForceReloadTask: start force reload of friend/follower ids[{elapsed}ms]", startMs)
            }
            else -> {
                // 何もしない
            }
        }

        // (3) アプリ内キャッシュを破棄する
        AppCache.clearAllCache()
        // Neither clear is given a tab or pane, so their effect is not limited to this fragment.
        ImageCache.clear()
        MyLog.dWithElapsedTime("ForceReloadTask: app all cache cleared[{elapsed}ms]", startMs)

        // (4) データベースからタブのレコードを削除する
        doDeleteTableRecords(f)

        MyLog.dWithElapsedTime("ForceReloadTask: done[{elapsed}ms]", startMs)
        return null
    }

    private fun doDeleteTableRecords(f: TimelineFragment) {
        val tabId = f.tabIdOrCreate
        // A tab id of -1 skips the delete, and the database is left untouched.
        if (tabId == -1L) return
        f.fennoRiaActivity?.databaseRepository?.deleteOldTabRecords(tabId, -1)
    }

    override fun onPostExecuteWithContextFragment(v: Void?, context: Context, f: TimelineFragment) {
        myCloseProgressDialog()

        // The dialog is closed before this check so it does not stay on screen when the method
        // returns early for a dead fragment or a changed user.
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) return

        // メモリ上のリストを破棄する
        f.mStatusList.clear()
        // The list and the loaded-id set are emptied together before notifyDataSetChanged. The
        // adapter then shows an empty list until doReload fills it again.
        f.mLoadedIdSet.clear()
        f.mAdapter?.notifyDataSetChanged()

        // キャンセル状態から復帰する
        f.setSwipeRefreshLayoutRefreshing(false)

        // 最新から取得する
        MyLog.d("** ForceReloadTask: 削除完了後のリロード開始")
        f.doReload()
    }
}
