/*
 * Handles bookmarking and unbookmarking Mastodon statuses from a timeline fragment. The public
 * entry points unwrap a boost to its original status, then launch a coroutine on the fragment's
 * coroutine target. Each action runs its use case with the chosen account and shows a message.
 * Only when that account is the tab's own does it replace the status in the list and schedule a
 * delayed reload. Every path then notifies list changes and refreshes unread counts, and
 * unbookmarking also removes the status from the stored bookmark tab.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import android.widget.Toast
import com.fennoria.core.PaneInfoImpl
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain.TPAccount
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.pf_mst_timeline_fragment.usecase.MstBookmarkActionUseCase
import com.fennoria.pf_mst_timeline_fragment.usecase.MstRemoveBookmarkActionUseCase
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.pf_timeline_fragment_impl.util.FragmentUtil
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.Status

/**
 * f supplies every view model, store, logger and coroutine target that the methods below use.
 */
class MstBookmarkPresenter(val f: TimelineFragment) {
    val logger: MyLogger by lazy { f.logger }

    /**
     * The removed id is published before the tab key lookup, so observers hear of it even when the
     * database delete is skipped.
     */
    internal fun removeFromBookmarkTab(statusId: String) {
        f.mainActivityViewModel.bookmarkDataRemoved.value = statusId

        // The row is deleted under the main account, not the account that performed the
        // unbookmark.
        val accountIdWIN = f.accountProvider.getMainAccountIdWIN()
        // The key comes from a fresh pane info of the bookmark pane type, not from this fragment's
        // pane; a null key logs an error and skips the delete.
        val tabKey = PaneInfoImpl(PaneType.MST_BOOKMARK).tabKey ?: run {
            f.logger.ee("tabKey is null")
            return
        }
        val tabType = RowType.MST_STATUS
        f.tabDataStore.deleteStatusRecord(accountIdWIN, tabKey, statusId, tabType)
        f.logger.dd("removed status in db")
    }

    internal fun replaceStatus(newStatus: Status?) {
        val list = f.viewModel.mStatusList
        // Entries match on type MST_STATUS and on the new status's id. newStatus must not be null,
        // because the !! throws otherwise.
        FragmentUtil.replaceMstStatus(list, { it.type == ListData.Type.MST_STATUS && it.id == newStatus?.id }, newStatus!!)
    }

    private fun startBookmark(status: Status, accountIdOrActionButton: TPAccount?) {
        // While the pager reports a running job, a toast is shown and nothing is launched.
        if (f.pagerFragmentViewModel.isCurrentJobRunning) {
            Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        f.coroutineTarget.launch {
            // A null account, which both public entry points pass, means the tab's own account.
            val accountIdWIN = accountIdOrActionButton?.accountIdWIN ?: f.tabAccountIdWIN
            try {
                // ブックマーク処理本体
                val result = MstBookmarkActionUseCase(f, status, accountIdWIN).startAsync()
                // Any result other than Bookmarked ends silently, with no message and no list
                // update.
                if (result.type != MstBookmarkActionUseCase.ResultType.Bookmarked) {
                    return@launch
                }

                f.mainActivityViewModel.showSnackbarOrToastWithAccountId(accountIdWIN, R.string.bookmarked_message)

                if (accountIdWIN == f.tabAccountIdWIN) {
                    // ステータスの置き換え
                    replaceStatus(result.updatedStatus)

                    // 少し待ってからステータスを取得しなおす
                    MstFragmentReloadTootPresenter(f).startReloadStatusAfterDelaying(status.id, f.tabAccountIdWIN)

                } else {
                    logger.dd("別アカウントでの操作なので取得し直さない")
                }

                f.viewModel.notifyListDataChanged()

                // 未読マーカー対応
                f.mainActivityViewModel.unreadCountUpdated.call()

            } catch (e: Throwable) {
                // Failures from the use case or from replaceStatus end up here and are shown only
                // while the fragment is alive.
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }
        }
    }

    private fun startUnbookmark(status: Status, accountIdOrActionButton: TPAccount?) {
        if (f.pagerFragmentViewModel.isCurrentJobRunning) {
            Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        // Here the message and list updates follow the use case without a result type check or a
        // catch block.
        f.coroutineTarget.launch {
            val accountIdWIN = accountIdOrActionButton?.accountIdWIN ?: f.tabAccountIdWIN

            // ブックマーク解除本体
            val result = MstRemoveBookmarkActionUseCase(f, status, accountIdWIN).startAsync()

            f.mainActivityViewModel.showSnackbarOrToastWithAccountId(accountIdWIN, R.string.unbookmarked_message)

            if (accountIdWIN == f.tabAccountIdWIN) {
                // ブックマークタブから削除する
                removeFromBookmarkTab(status.id)

                // ステータスの置き換え
                replaceStatus(result.updatedStatus)

                // 少し待ってからステータスを取得しなおす
                MstFragmentReloadTootPresenter(f).startReloadStatusAfterDelaying(status.id, f.tabAccountIdWIN)

            } else {
                logger.dd("別アカウントでの操作なので取得し直さない")
            }

            f.viewModel.notifyListDataChanged()

            // 未読マーカー対応
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    fun bookmarkWithConfirmDialogIfNeeded(status: Status) {
        // Bookmarks the boosted original, or the status itself, and shows no dialog in this code.
        startBookmark(status.getBoostedStatusOrStatus(), null)
    }

    fun unbookmarkWithConfirmDialogIfNeeded(status: Status) {
        // Unbookmarks the boosted original, or the status itself, on the tab's account.
        startUnbookmark(status.getBoostedStatusOrStatus(), null)
    }
}
