/*
 * Force-reloads a timeline tab by wiping its cached data and then rebuilding its list. start
 * launches a coroutine on the fragment's coroutine target, shows a progress dialog and runs
 * doInBackgroundFragment on the context from d1_2.a(). That method deletes the account cache file,
 * starts an async follow/follower ID reload for those panes, clears the app-wide caches and
 * deletes the tab's database records. Back in start, if the account is unchanged, the status list
 * is cleared, the refresh spinner stopped and doReload called; any throwable is logged and shown
 * as an error.
 */
package com.fennoria.pf_timeline_fragment_impl.usecase

import android.content.Context
import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import androidx.lifecycle.v_2
import com.fennoria.common.util.CoroutineTarget
import com.fennoria.core.AppCache
import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import df.d1_2
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import q5.a_2

/**
 * Every operation works on the fragment f, and log output goes through f's logger.
 */
class ForceReloadUseCase(val f: TimelineFragment) {
    private val logger: MyLogger = f.logger

    companion object {
        /**
         * Does nothing when the pane has no cache filename; it is a companion function, so it can
         * be called without an instance.
         */
        @WorkerThread
        fun deleteAccountCacheFile(paneInfo: PaneInfo, impl: PagerFragmentImpl) {
            val cacheFilename = paneInfo.cacheFilename
            if (cacheFilename != null) {
                impl.accountCacheFileDataStore.delete(cacheFilename)
            }
        }
    }


    private fun doDeleteTableRecords(fragment: TimelineFragment) {
        // Tab records are deleted only when both a tab ID and the activity's repository exist;
        // otherwise this step is silently skipped.
        fragment.pagerFragmentViewModel.tabIdOrCreate?.let { tabId ->
            fragment.fennoRiaActivity?.let {
                val repository = it.databaseRepository
                repository?.deleteOldTabRecords(tabId, null)
            }
        }
        // Pinned-tweet records exist only for user-tweet panes and are keyed by the pane's screen
        // name.
        if (fragment.paneInfo.type == PaneType.TW_USER_TWEET) {
            fragment.fennoRiaActivity?.let {
                val repository = it.databaseRepository
                repository?.deleteOldUserPinnedTweetRecords(fragment.paneInfo.param.screenName)
            }
        }
    }

    // キャッシュファイルとメモリ上のキャッシュをクリアし、
    // follow/followerタブではfollow/follower IDの再読み込みを非同期で開始する
    // また、タブのテーブルレコード削除を行う
    @AnyThread
    internal fun doInBackgroundFragment(fragment: TimelineFragment): Void? {
        // Start time shared by every elapsed-time log below, so each log shows the total time so
        // far.
        val ts0 = System.currentTimeMillis()

        val paneInfo = fragment.paneInfo
        val impl: PagerFragmentImpl = fragment

        // キャッシュファイルの削除
        deleteAccountCacheFile(paneInfo, impl)
        logger.ddWithElapsedTime("cache file deleted[{elapsed}ms]", ts0)

        // アカウントキャッシュの読み込み(非同期開始 Cache load for friend/follower screenname Ids)
        when (paneInfo.type) {
            PaneType.TW_FOLLOW, PaneType.TW_FOLLOWER -> {
                // Throws if the activity is gone; when called from start, the catch block reports
                // it.
                val fennoRia = fragment.fennoRiaActivity!!
                v_2.a(fennoRia).f {
                    fennoRia.getMainUseCaseProvider().autoLoadFollowFollowerIdsAsync(fennoRia, true)
                }
                logger.ddWithElapsedTime("start force reload of friend/follower ids[{elapsed}ms]", ts0)
            }
            else -> {
            }
        }

        // アプリ全体のキャッシュをクリア
        AppCache.clearAllCache()
        // requireContext throws if the fragment is detached.
        fragment.requireContext().let { context ->
            val cache = a_2.a(context)
            cache.c().clear()
            cache.a().clear()
        }
        logger.ddWithElapsedTime("app all cache cleared[{elapsed}ms]", ts0)

        doDeleteTableRecords(fragment)

        logger.ddWithElapsedTime("done[{elapsed}ms]", ts0)
        return null
    }

    fun start() {
        val context = f.safeGetContext() ?: return
        f.coroutineTarget.launch {
            logger.dd("start")
            try {
                // Created before the background work so an account switch during loading can be
                // detected afterwards.
                val observer = AccountChangeDetector(f.accountProvider)
                CoroutineUtil.progressDialog(context, "Loading...") {
                    FragmentCoroutineUtil.networkLoading(f) {
                        withContext(d1_2.a()) { doInBackgroundFragment(f) }
                    }
                }
                logger.dd("done, start after logic")

                // After an account switch, the redraw and reload are skipped.
                if (observer.isAccountIdChanged()) return@launch

                yield()

                // 再描画
                f.viewModel.statusListOperator.clear()
                f.viewModel.notifyListDataChanged()

                // スピナのグルグル終了
                f.swipeRefreshLayoutRefreshing = false

                // 一覧のリロード開始
                logger.dd("** 削除完了後のリロード開始")
                f.doReload()
            } catch (e: Throwable) {
                logger.ee("catch")
                logger.ee(e)
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }
        }
    }
}
