/*
 * Pins or unpins a Mastodon status from a timeline fragment. Each action refuses to start, with a
 * toast, while the pager view model reports a running job. Otherwise it launches on the fragment's
 * coroutine target and runs MstPinActionUseCase, with true for pin and false for unpin. It then
 * shows a snackbar or toast, patches the list and schedules a delayed single-status reload.
 * Unpinning inside the pinned-toots pane forces a full reload instead of patching.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import android.widget.Toast
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.pf_mst_timeline_fragment.usecase.MstPinActionUseCase
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.pf_timeline_fragment_impl.util.FragmentUtil
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.Status

class MstPinPresenter(private val f: TimelineFragment) {

    /**
     * The logger is read from the fragment only on first access.
     */
    val logger: MyLogger by lazy { f.logger }

    /**
     * The status!! argument is evaluated before the call, so a null updatedStatus throws here;
     * inside the launch blocks that reaches the catch and the common error message.
     */
    private fun replaceStatus(status: Status?) {
        FragmentUtil.replaceMstStatus(
            f.viewModel.mStatusList,
            { listData: ListData ->
                listData.type == ListData.Type.MST_STATUS && listData.id == status?.id
            },
            status!!
        )
    }

    // ピン留め
    fun pinToot(status: Status) {
        // Checking before launching keeps a second job from starting while another is in progress.
        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(
                f.activity,
                R.string.already_task_running,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        f.coroutineTarget.launch {
            // The tab account is captured once, so the use case and the snackbar use the same
            // account, while the reload call below reads it again.
            val tabAccountIdWIN = f.tabAccountIdWIN

            try {
                val result =
                    MstPinActionUseCase(f, status, tabAccountIdWIN)
                        .startAsync(true)

                f.mainActivityViewModel
                    .showSnackbarOrToastWithAccountId(tabAccountIdWIN, R.string.pinned_toot)

                // The list is patched at once from the use case result, and the delayed reload a
                // second later replaces that row again with the server's copy.
                replaceStatus(result.updatedStatus)
                f.viewModel.notifyListDataChanged()

                MstFragmentReloadTootPresenter(f)
                    .startReloadStatusAfterDelaying(status.id, f.tabAccountIdWIN)
            } catch (e: Throwable) {
                // Any failure in the block lands here, including a null updatedStatus, and the
                // unread-count notification after the try still runs either way.
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }

            // 未読数の更新を通知
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    // ピン留め解除
    fun unpinToot(status: Status) {
        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(
                f.activity,
                R.string.already_task_running,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        f.coroutineTarget.launch {
            val tabAccountIdWIN = f.tabAccountIdWIN

            try {
                val result =
                    MstPinActionUseCase(f, status, tabAccountIdWIN)
                        .startAsync(false)

                f.mainActivityViewModel
                    .showSnackbarOrToastWithAccountId(tabAccountIdWIN, R.string.unpinned_toot)

                // In the pinned-toots pane, a forced reload refetches the whole list instead of
                // patching the one row.
                if (f.paneType == PaneType.MST_USER_PINNED_TOOTS) {
                    // 固定トゥート一覧ならリロード
                    f.pagerFragmentViewModel.doForceReloadEvent.call()
                } else {
                    replaceStatus(result.updatedStatus)
                    f.viewModel.notifyListDataChanged()

                    MstFragmentReloadTootPresenter(f)
                        .startReloadStatusAfterDelaying(status.id, f.tabAccountIdWIN)
                }
            } catch (e: Throwable) {
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }

            // 未読数の更新を通知
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

}
