/*
 * Wraps fragment loading work so the job-running flag and the main toolbar's loading indicator
 * change together. Both loaders set the flag, refresh the toolbar and run the block through Stats.
 * In finally they either throw CancellationException when checkAlive fails, or clear the job info
 * and refresh the toolbar again.
 */
package com.fennoria.timeline_fragment_impl.util

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.Stats
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.pf_api.PagerFragment
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment

import java.util.concurrent.CancellationException

import jp.quasatro.util.MyLog

object TPCoroutineUtil {

    private fun updateMainToolbarLoadingState(impl: PagerFragmentImpl) {
        impl.mainActivityViewModel.bottomToolbarLoadingStateUpdated.call()
    }

    /**
     * fragmentが存在しなくなったりキャンセルされていた場合にfalseを返す
     */
    fun checkAlive(fragment: PagerFragment?): Boolean {
        // A null fragment and a cleared running flag are treated alike, so a flag cleared while
        // the block ran counts as cancelled.
        if (fragment == null || !fragment.isCurrentJobRunning) {
            MyLog.ii("task canceled")
            return false
        }
        return true
    }

    suspend fun <T> dbLoading(impl: PagerFragmentImpl, block: suspend () -> T): T {
        try {
            impl.setCurrentJobRunning()
            impl.logger.dd("updateMainToolbar(running)")
            updateMainToolbarLoadingState(impl)

            return Stats.useDBAccess(block)
        } catch (e: CancellationException) {
            impl.logger.ww("cancellation detected")

            if (impl is TimelineFragment) {
                // Marks the timeline's DB load as not yet done before the cancellation propagates.
                impl.dbLoadState.setNotYet()
            }

            throw e
        } finally {
            // Throwing from finally replaces the block's result or pending exception and skips the
            // clearing and toolbar update below.
            if (!checkAlive(impl)) throw CancellationException("fragment is not alive")

            impl.clearCurrentJobInfo()
            impl.logger.dd("updateMainToolbar(clear)")
            updateMainToolbarLoadingState(impl)
        }
    }

    suspend fun <T> networkLoading(impl: PagerFragmentImpl, block: suspend () -> T): T {
        val logger = impl.logger
        try {
            impl.setCurrentJobRunning()
            logger.dd("updateMainToolbar(running)")
            updateMainToolbarLoadingState(impl)

            return Stats.useNetworkConnection(block)
        } finally {
            if (!checkAlive(impl)) throw CancellationException("fragment is not alive")

            impl.clearCurrentJobInfo()
            logger.dd("updateMainToolbar(clear)")
            updateMainToolbarLoadingState(impl)

            // Runs on every exit that passes the alive check, whether the block returned or threw.
            if (impl is TimelineFragment) {
                // 読み込み中表示を解除する
                impl.setSwipeRefreshLayoutRefreshing(false)
                impl.setAllPagerObjectsNotLoading(ListData.Type.PAGER)
            }
        }
    }

    fun showCommonTwitterErrorMessageIfFragmentAlive(fragment: TimelineFragment, ex: Throwable) {
        fragment.logger.ee("catch")
        fragment.logger.ee(ex)

        // FragmentがAliveかつ表示中の場合のみ処理する
        fragment.fennoRiaActivity?.let {
            if (it.mIsForeground) {
                CoroutineUtil.showCommonTwitterErrorMessageToast(fragment.activity, ex)
                return
            }
        }

        fragment.logger.ww("バックグラウンドなので終了する")
    }
}
