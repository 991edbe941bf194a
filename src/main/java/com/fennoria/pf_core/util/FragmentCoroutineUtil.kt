/*
 * Runs suspend blocks that reach the network or the database for a pager screen inside the view
 * model's toolbarLoading, wrapped by Stats, and checks afterwards that the screen is still alive.
 * networkLoadingWithPagerClear wraps networkLoading and clears the pager loading flags afterwards.
 * Both loading helpers use checkAlive to turn any outcome into a CancellationException once the
 * current job has stopped. Error messages are shown separately, and only while the activity is in
 * the foreground.
 */
package com.fennoria.pf_core.util

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.Stats
import com.fennoria.pf_api.LegacyTimelineFragmentViewModel as TimelineFragmentViewModel
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.MyLog
import java.util.concurrent.CancellationException

object FragmentCoroutineUtil {
    suspend fun <T> networkLoadingWithPagerClear(
            model: TimelineFragmentViewModel,
            type: ListData.Type = ListData.Type.TW_PAGER,
            block: suspend () -> T) : T {
        // The cast sits inside the try, so a failed cast still clears the loading flags before it
        // is rethrown, just like an error from the block.
        val result = try {
            val pagerFragmentViewModel = model.pagerFragmentViewModel as PagerFragmentViewModelImpl
            networkLoading(pagerFragmentViewModel, block)
        } catch (e: Throwable) {
            model.setAllPagerObjectsNotLoading(type)
            throw e
        }
        // The catch above covers only failure, so the success path must clear the same flags here.
        model.setAllPagerObjectsNotLoading(type)
        return result
    }
    /**
     * DB 接続処理ブロック
     *
     * - 例外発生時は終了
     * - 画面終了済み時は終了
     */
    suspend fun <T> dbLoading(
            pagerFragmentViewModel: PagerFragmentViewModelImpl,
            onCancel: () -> Unit,
            block: suspend () -> T
    ): T {
        return pagerFragmentViewModel.toolbarLoading {
            val result: T
            // The outer catch also sees the cancellation rethrown by the inner catch. When the job
            // has stopped, any error is replaced by a CancellationException, so callers see
            // cancellation rather than the original error.
            result = try {
                try {
                    Stats.useDBAccess(block)
                } catch (e: CancellationException) {
                    pagerFragmentViewModel.logger.ww("cancellation detected")
                    onCancel()
                    throw e
                }
            } catch (e: Throwable) {
                if (!checkAlive(pagerFragmentViewModel)) {
                    throw CancellationException("fragment is not alive(dbLoading)")
                }
                throw e
            }
            // A result that arrives after the job stopped is dropped by throwing instead of
            // returning it.
            if (!checkAlive(pagerFragmentViewModel)) {
                throw CancellationException("fragment is not alive(dbLoading)")
            }
            result
        }
    }

    suspend fun <T> networkLoading(
            pagerFragmentViewModel: PagerFragmentViewModelImpl,
            block: suspend () -> T
    ): T {
        return pagerFragmentViewModel.toolbarLoading {
            val result: T
            result = try {
                Stats.useNetworkConnection(block)
            } catch (e: Throwable) {
                // The refresh spinner is stopped on both paths before the liveness check, so it
                // also stops when the call ends in cancellation.
                pagerFragmentViewModel.setSwipeRefreshLayoutRefreshing(false)
                if (!checkAlive(pagerFragmentViewModel)) {
                    throw CancellationException("fragment is not alive(networkLoading)")
                }
                throw e
            }
            pagerFragmentViewModel.setSwipeRefreshLayoutRefreshing(false)
            if (!checkAlive(pagerFragmentViewModel)) {
                throw CancellationException("fragment is not alive(networkLoading)")
            }
            result
        }
    }

    fun checkAlive(pagerFragmentViewModel: PagerFragmentViewModelImpl): Boolean {
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            return true
        }
        MyLog.ii("task canceled: [${pagerFragmentViewModel.isCurrentJobRunning()}]")
        return false
    }

    /**
     * Logs e and shows the common error message, only while the main screen is in the foreground.
     */
    fun showCommonErrorMessageIfFragmentAlive(f: PagerFragmentImpl, e: Throwable?) {
        f.logger.ee("catch")
        if (e != null) {
            f.logger.ee(e)
        }
        // A null activity counts as not in the foreground, so nothing is shown.
        if (f.fennoRiaActivity?.mIsForeground == true) {
            CoroutineUtil.showCommonErrorMessageToastOrDialog(f.activity, e)
        } else {
            f.logger.ww("バックグラウンドなので終了する")
        }
    }
}
