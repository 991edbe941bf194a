/*
 * Runs a timeline fragment's suspend job so that the fragment is marked running and the main
 * toolbar refreshed before the job, then cleaned up after it. The cleanup clears the job info,
 * refreshes the toolbar again, stops the swipe refresh indicator and marks pager list data not
 * loading. It is skipped, and a CancellationException thrown instead, once the fragment no longer
 * reports a running job. The same liveness check decides whether errors get a toast.
 */
package com.fennoria.timeline_fragment.util

import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.ui.fragments.MyFragment
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.Stats
import com.fennoria.timeline_fragment.timeline.TimelineFragment
import jp.quasatro.util.MyLog
import java.util.concurrent.CancellationException

object TPCoroutineUtil {
    private fun updateMainToolbar(fragment: MyFragment) {
        val activity = fragment.activity
        if (activity is FennoRiaInterface) {
            activity.myUpdateToolbars()
        }
    }

    /**
     * A null fragment, or one whose current job is not running, counts as dead; that case is
     * logged.
     */
    fun checkAlive(fragment: MyFragment?): Boolean {
        if (fragment?.isCurrentJobRunning() == true) {
            return true
        }

        MyLog.ii("task canceled")
        return false
    }

    suspend fun <T> loading(f: TimelineFragment, block: suspend () -> T): T {
        try {
            f.setCurrentJobRunning()

            MyLog.dd(f.logPreIndicator, "updateMainToolbar(running)")
            updateMainToolbar(f)

            // The finally block below runs whether the block returns or throws.
            return Stats.useNetworkConnection(block)
        } finally {
            // A throw from this finally replaces the block's own result or exception.
            if (checkAlive(f)) {
                // キャンセルされなかった場合
                f.clearCurrentJobInfo()
                MyLog.dd("updateMainToolbar(clear)")
                updateMainToolbar(f)
                f.setSwipeRefreshLayoutRefreshing(false)

                f.setAllPagerObjectsNotLoading(ListData.Type.PAGER)
            } else {
                throw CancellationException("fragment is not alive")
            }
        }
    }

    fun showCommonTwitterErrorMessageIfFragmentAlive(f: TimelineFragment, ex: Throwable) {
        MyLog.ee(f.logPreIndicator, "catch")
        MyLog.ee(ex)

        if (!checkAlive(f)) return

        val fennoRiaActivity = f.fennoRiaActivity
        // The toast needs a foreground activity; otherwise the error is only logged.
        if (fennoRiaActivity != null && fennoRiaActivity.mIsForeground) {
            CoroutineUtil.showCommonTwitterErrorMessageToast(f.activity, ex)
        } else {
            MyLog.ww(f.logPreIndicator, "バックグラウンドなので終了する")
        }
    }
}
