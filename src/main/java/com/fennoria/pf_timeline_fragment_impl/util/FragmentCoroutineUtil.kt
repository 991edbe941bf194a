/*
 * Runs suspend blocks with a toolbar loading flag switched on for their duration, with variants
 * for database and network work. toolbarLoading is the outer layer. Inside it, the block goes
 * through a Stats wrapper, and a liveness check on the view model then runs in a finally.
 * networkLoading also resets the swipe-refresh and pager loading state afterwards.
 * showCommonErrorMessageIfFragmentAlive reports failures only while the activity is in the
 * foreground.
 */
package com.fennoria.pf_timeline_fragment_impl.util

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.Stats
import com.fennoria.pf_timeline_fragment_api.TimelineFragmentInterface
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.shared_core.util.CoroutineUtil
import java.util.concurrent.CancellationException
import jp.quasatro.util.MyLog

object FragmentCoroutineUtil {
    suspend fun <T> networkLoading(
        pagerFragment: PagerFragmentImpl,
        type: ListData.Type = ListData.Type.PAGER,
        block: suspend () -> T?
    ): T? {
        try {
            return networkLoadingSimple(pagerFragment.pagerFragmentViewModel, block)
        } finally {
            pagerFragment.swipeRefreshLayoutRefreshing = false
            if (pagerFragment is TimelineFragmentInterface) {
                pagerFragment.viewModel.setAllPagerObjectsNotLoading(type)
            }
        }
    }

    suspend fun <T> dbLoading(
        pagerFragmentViewModel: PagerFragmentViewModelImpl,
        onCancel: () -> Unit,
        block: suspend () -> T?
    ): T? {
        return toolbarLoading(pagerFragmentViewModel) {
            try {
                Stats.useDBAccess(block)
            } catch (e: CancellationException) {
                pagerFragmentViewModel.logger.ww("cancellation detected")
                // onCancel runs before the rethrow, so caller cleanup happens while the toolbar
                // flag is still true.
                onCancel()
                throw e
            } finally {
                // This check runs even after a successful block. If isCurrentJobRunning is false,
                // the result is dropped and a CancellationException is thrown, replacing any
                // exception the block threw.
                if (!checkAlive(pagerFragmentViewModel)) {
                    throw CancellationException("fragment is not alive")
                }
            }
        }
    }

    suspend fun <T> networkLoadingSimple(
        pagerFragmentViewModel: PagerFragmentViewModelImpl,
        block: suspend () -> T?
    ): T? {
        return toolbarLoading(pagerFragmentViewModel) {
            try {
                Stats.useNetworkConnection(block)
            } finally {
                if (!checkAlive(pagerFragmentViewModel)) {
                    throw CancellationException("fragment is not alive")
                }
            }
        }
    }

    suspend fun <T> toolbarLoading(
        pagerFragmentViewModel: PagerFragmentViewModelImpl,
        block: suspend () -> T?
    ): T? {
        try {
            pagerFragmentViewModel.toolbarLoading.value = true
            return block()
        } finally {
            // Resetting in finally keeps the toolbar indicator from staying on after a failed or
            // cancelled block.
            pagerFragmentViewModel.toolbarLoading.value = false
        }
    }

    private fun checkAlive(pagerFragmentViewModel: PagerFragmentViewModelImpl): Boolean {
        if (!pagerFragmentViewModel.isCurrentJobRunning) {
            MyLog.ii("task canceled: [${pagerFragmentViewModel.isCurrentJobRunning}]")
            return false
        }
        return true
    }

    fun showCommonErrorMessageIfFragmentAlive(f: PagerFragmentImpl, e: Throwable?) {
        f.logger.ee("catch")
        if (e != null) {
            f.logger.ee(e)
        }
        // Comparing with true treats a null activity the same as a background one, so no message
        // is shown.
        if (f.fennoRiaActivity?.mIsForeground == true) {
            CoroutineUtil.showCommonErrorMessageToastOrDialog(f.activity, e)
        } else {
            f.logger.ww("バックグラウンドなので終了する")
        }
    }
}
