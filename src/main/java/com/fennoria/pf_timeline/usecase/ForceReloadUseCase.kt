/*
 * start runs the deletions on the IO dispatcher under a progress dialog and the view model's
 * network-loading state. It then empties the list, redraws it and reloads it on the fragment's
 * coroutine target. doInBackgroundFragment deletes in a fixed order: cache file, follow/follower
 * ID reload, service and image caches, table records. It logs the elapsed time from one start time
 * after each step. Any throwable from this chain reaches the pager view model's exception handler.
 */
package com.fennoria.pf_timeline.usecase

import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import androidx.lifecycle.lifecycleScope
import coil.imageLoader
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * The full reload of a timeline: its cache file, the app's caches (posts, images) and the tab's
 * stored records are deleted, then the list is emptied and loaded again from the network.
 */
class ForceReloadUseCase(val f: LegacyTimelineFragment) {
    private val logger: MyLogger = f.logger

    companion object {
        /**
         * It sits in the companion, so it needs only a PaneInfo and a PagerFragmentImpl, not a use
         * case instance.
         */
        @WorkerThread
        fun deleteAccountCacheFile(paneInfo: PaneInfo, impl: PagerFragmentImpl) {
            val cacheFilename = paneInfo.cacheFilename
            // A pane with no cache file name has nothing to delete.
            if (cacheFilename != null) {
                impl.accountCacheFileDataStore.delete(cacheFilename)
            }
        }
    }

    private suspend fun doDeleteTableRecords(fragment: LegacyTimelineFragment) {
        // When fennoRiaActivity is null, the method returns before deleting any record.
        val repository = fragment.fennoRiaActivity?.databaseRepository ?: return
        // With no tab id, the tab records are left untouched.
        fragment.pagerFragmentViewModel.tabIdOrCreate?.let { tabId ->
            repository.deleteOldTabRecords(tabId, null) { message -> logger.dd { message } }
        }
        // Only user-tweet panes also drop the pinned tweet records for the pane's screen name.
        if (fragment.paneInfo.type == PaneType.TW_USER_TWEET) {
            repository.deleteOldUserPinnedTweetRecords(fragment.paneInfo.param.screenName)
        }
    }

    // キャッシュファイルとメモリ上のキャッシュをクリアし、
    // follow/followerタブではfollow/follower IDの再読み込みを非同期で開始する
    // また、タブのテーブルレコード削除を行う
    @AnyThread
    internal suspend fun doInBackgroundFragment(fragment: LegacyTimelineFragment) {
        val ts0 = System.currentTimeMillis()

        val paneInfo = fragment.paneInfo

        // キャッシュファイルの削除
        deleteAccountCacheFile(paneInfo, fragment)
        logger.ddWithElapsedTime("cache file deleted[{elapsed}ms]", ts0)

        // アカウントキャッシュの読み込み(非同期開始 Cache load for friend/follower screenname Ids)
        when (paneInfo.type) {
            PaneType.TW_FOLLOW, PaneType.TW_FOLLOWER -> {
                // The !! throws when the activity is null; the exception reaches start's catch and
                // goes to handleException.
                val fennoRia = fragment.fennoRiaActivity!!
                // The reload is launched on the activity's lifecycleScope and not awaited, so it
                // continues after this method returns.
                fennoRia.lifecycleScope.launch {
                    fennoRia.mainUseCaseProvider.autoLoadFollowFollowerIdsAsync(fennoRia, true)
                }
                logger.ddWithElapsedTime("start force reload of friend/follower ids[{elapsed}ms]", ts0)
            }
            else -> {
            }
        }

        // アプリ全体のキャッシュをクリア
        fragment.clearServiceCache()
        // Both the memory cache and the disk cache of Coil's loader are cleared. The ?. skips a
        // loader built without that cache.
        fragment.requireContext().imageLoader.let { imageLoader ->
            imageLoader.memoryCache?.clear()
            imageLoader.diskCache?.clear()
        }
        logger.ddWithElapsedTime("app all cache cleared[{elapsed}ms]", ts0)

        doDeleteTableRecords(fragment)

        logger.ddWithElapsedTime("done[{elapsed}ms]", ts0)
    }

    fun start() {
        // Without a context, nothing is started and no dialog is shown.
        val context = CoroutineUtil.safeGetContextFromFragment(f) ?: return
        f.coroutineTarget.launch {
            logger.dd { "start" }
            try {
                // The detector is created before the work, so the check after it compares against
                // the account at start.
                val observer = AccountChangeDetector(f.accountProvider)
                CoroutineUtil.progressDialog(context, "Loading...") {
                    FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                        withContext(Dispatchers.IO) { doInBackgroundFragment(f) }
                    }
                }
                logger.dd { "done, start after logic" }

                // If the account changed meanwhile, the redraw and reload are skipped so the old
                // account's list does not refill the view.
                if (observer.isAccountIdChanged()) return@launch

                // The coroutine yields once before the list is touched.
                yield()

                // 再描画
                f.viewModel.statusListOperator.clear()
                f.viewModel.notifyListDataChanged()

                // スピナのグルグル終了
                f.setSwipeRefreshLayoutRefreshing(false)

                // 一覧のリロード開始
                logger.dd { "** 削除完了後のリロード開始" }
                f.doReload()
            } catch (e: Throwable) {
                logger.ee("catch")
                logger.ee(e)
                // This catch covers the deletions as well as the redraw and reload.
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }
}
