/*
 * Wipes the stored data behind one timeline tab and then reloads it from scratch. In the
 * background it deletes the tab's account cache file, reloads friend and follower ids for follow
 * and follower tabs, clears the app-wide and image caches, and removes the tab's database records.
 * Only after that work finishes does the result step empty the in-memory list, refresh the view,
 * stop the swipe animation and call doReload. This order means the reload cannot start while the
 * deletions are still running.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.content.Context

import com.fennoria.core.AppCache
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.util.MyTwitterAsyncTaskFragment

import d.a

import jp.quasatro.util.MyLogger

internal class ForceReloadTask(f: TimelineFragment) : MyTwitterAsyncTaskFragment<Void, Void, Void, TimelineFragment>(f) {
    private val logger: MyLogger = f.logger

    override fun onPreExecute() {
        super.onPreExecute()
        mFragmentRef.get()?.let {
            myShowProgressDialog(it.activity, "Loading...")
        }
    }

    override fun doInBackgroundFragment(f: TimelineFragment, vararg params: Void): Void? {
        // Every elapsed-time log below is measured from this one start time, so each shows a
        // running total. If the file deletion takes 5 ms and the cache clearing takes 20 ms more,
        // the third log prints about 25 ms.
        val startTimeMs = System.currentTimeMillis()

        val paneInfo = f.paneInfo

        // 現タブのアカウントキャッシュファイルを削除
        deleteAccountCacheFile(paneInfo, f)
        logger.dWithElapsedTime("ForceReloadTask: cache file deleted[{elapsed}ms]", startTimeMs)

        // フォロー／フォロワー一覧ならIDを再読み込み
        when (paneInfo.type) {
            PaneType.FOLLOW, PaneType.FOLLOWER -> {
                // If fennoRiaActivity is null, the ID reload is skipped without error.
                f.fennoRiaActivity?.mainUseCaseProvider?.autoLoadFriendFollowerIds(f.fennoRiaActivity!!, true)
                logger.dWithElapsedTime("ForceReloadTask: start force reload of friend/follower ids[{elapsed}ms]", startTimeMs)
            }
            else -> {
                // 対象外タブ種別
            }
        }

        // アプリ内キャッシュを全クリア
        AppCache.clearAllCache()

        // 画像ローダーのキャッシュをクリア
        a.a(f.requireContext()).let {
            it.c().clear()
            it.b().clear()
        }
        logger.dWithElapsedTime("ForceReloadTask: app all cache cleared[{elapsed}ms]", startTimeMs)

        // タブのDBレコードを削除
        doDeleteTableRecords(f)
        logger.dWithElapsedTime("ForceReloadTask: done[{elapsed}ms]", startTimeMs)
        return null
    }

    private fun doDeleteTableRecords(f: TimelineFragment) {
        // A tab id of -1 skips the tab record deletion, but the pinned-tweet step below still
        // runs.
        f.tabIdOrCreate.takeIf {
            it != -1L
        }?.let {
            f.fennoRiaActivity?.databaseRepository?.deleteOldTabRecords(it, -1)
        }

        // ユーザーのピン止めツイートのレコードも削除
        if (f.paneInfo.type == PaneType.USER_TWEET) {
            f.fennoRiaActivity?.databaseRepository?.deleteOldUserPinnedTweetRecords(f.paneInfo.targetScreenName)
        }
    }

    override fun onPostExecuteWithContextFragment(v: Void?, context: Context, f: TimelineFragment) {
        myCloseProgressDialog()

        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }

        // リスト全クリア
        f.statusListOperator.clear()

        // ListView更新
        f.viewModel.notifyListDataChanged()

        // リロード完了（アニメーションの停止など）
        f.setSwipeRefreshLayoutRefreshing(false)

        logger.d("** ForceReloadTask: 削除完了後のリロード開始")
        f.doReload()
    }

    companion object {
        fun deleteAccountCacheFile(paneInfo: PaneInfo, f: PagerFragmentImpl) {
            // Returns without doing anything when the pane has no cache file name, when no file
            // object comes back, or when the file does not exist. The result of delete is not
            // checked.
            val filename = paneInfo.cacheFilename ?: return

            f.getTabAccountCacheFile(filename)?.let { file ->
                if (file.exists()) {
                    f.logger.dd("do delete")
                    file.delete()
                }
            }
        }
    }
}
