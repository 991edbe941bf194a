/*
 * Bookmarks or unbookmarks a Mastodon status from a timeline. The public entry points pass the
 * status from getBoostedStatusOrStatus and no account to a private starter. The starter returns
 * early if another job is running; otherwise it launches a coroutine that runs the use case for
 * the chosen account and shows a message. When that account is the tab's account, the starter also
 * swaps in the returned status and schedules a delayed reload. In every case the list and unread
 * count are refreshed afterwards. Unbookmarking also drops the status from the bookmark tab
 * through the event bus and stored tab data.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import androidx.lifecycle.viewModelScope
import com.fennoria.core.PaneInfoImpl
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain.TPAccount
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.pf_fediverse.FediverseFragmentUtil
import com.fennoria.pf_fediverse.mst_timeline.usecase.MstBookmarkActionUseCase
import com.fennoria.pf_fediverse.mst_timeline.usecase.MstRemoveBookmarkActionUseCase
import com.fennoria.public_resource.R
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import mastodon4j.api.entity.Status

class MstBookmarkPresenter(internal val viewModel: TimelineViewModel) {
    /**
     * Both properties are lazy, so they read from viewModel on first use rather than at
     * construction.
     */
    internal val logger: MyLogger by lazy { viewModel.logger }
    internal val pagerFragmentViewModel: PagerFragmentViewModelImpl by lazy { viewModel.pagerFragmentViewModel }

    /**
     * The event is sent in a launched coroutine, while the deletion below runs on the calling
     * thread. The two steps therefore have no fixed order.
     */
    internal fun removeFromBookmarkTab(statusId: String) {
        // eventBus送信
        pagerFragmentViewModel.viewModelScope.launch {
            pagerFragmentViewModel.eventBus.sendBookmarkDataRemoved(statusId)
        }

        // データベースからも削除
        val accountId = pagerFragmentViewModel.accountProvider.mainAccountIdWIN
        val tabKey = PaneInfoImpl(PaneType.MST_BOOKMARK).tabKey
        // On a null tabKey only the stored record is kept; the event has already been launched.
        if (tabKey == null) {
            logger.ee("tabKey is null")
            return
        }
        pagerFragmentViewModel.tabDataStore.deleteStatusRecord(accountId, tabKey, statusId, RowType.MST_STATUS)
        logger.dd { "removed status in db" }
    }

    // ブックマーク
    private fun startBookmark(status: Status, account: TPAccount?) {
        // A true result means a job is running and a toast was shown, so no bookmark is started.
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }

        viewModel.coroutineScope.launch {
            // A null account falls back to the tab's account. Both entry points below pass null.
            val targetAccountId = account?.accountIdWIN ?: viewModel.tabAccountIdWIN

            try {
                val useCase = MstBookmarkActionUseCase(pagerFragmentViewModel, status, targetAccountId)
                val result = useCase.startAsync()

                // Only the Bookmarked result updates the UI; any other result type ends the
                // coroutine silently.
                if (result.type == MstBookmarkActionUseCase.ResultType.Bookmarked) {
                    // ブックマークしました
                    viewModel.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                        targetAccountId,
                        R.string.bookmarked_message
                    )

                    // 表示対象アカウントへの操作の場合は再取得
                    if (targetAccountId == viewModel.tabAccountIdWIN) {
                        // Status を置き換え
                        FediverseFragmentUtil.replaceMstStatus(viewModel, result.updatedStatus)

                        // The returned status replaces the list entry at once, and a reload
                        // follows after a delay.
                        MstFragmentReloadTootPresenter(viewModel).startReloadStatusAfterDelaying(
                            status.id,
                            viewModel.tabAccountIdWIN
                        )
                    } else {
                        logger.dd { "別アカウントでの操作なので取得し直さない" }
                    }

                    // These refreshes run whether or not the acting account is the tab's account.
                    viewModel.notifyListDataChanged()
                    viewModel.unreadCountUpdated()
                }
            } catch (e: Throwable) {
                // 処理中断
                pagerFragmentViewModel.handleException(e)
            }
        }
    }

    // ブックマーク解除
    private fun startUnbookmark(status: Status, account: TPAccount?) {
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }

        viewModel.coroutineScope.launch {
            val targetAccountId = account?.accountIdWIN ?: viewModel.tabAccountIdWIN

            // No result type is checked here, so the message follows whenever startAsync returns.
            val useCase = MstRemoveBookmarkActionUseCase(pagerFragmentViewModel, status, targetAccountId)
            val unbookmarkResult = useCase.startAsync()

            // ブックマークを解除しました
            viewModel.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                targetAccountId,
                R.string.unbookmarked_message
            )

            // 表示対象アカウントへの操作の場合は再取得
            if (targetAccountId == viewModel.tabAccountIdWIN) {

                // データベースからも削除
                removeFromBookmarkTab(status.id)

                FediverseFragmentUtil.replaceMstStatus(viewModel, unbookmarkResult.updatedStatus)

                MstFragmentReloadTootPresenter(viewModel).startReloadStatusAfterDelaying(
                    status.id,
                    viewModel.tabAccountIdWIN
                )
            } else {
                logger.dd { "別アカウントでの操作なので取得し直さない" }
            }

            viewModel.notifyListDataChanged()
            viewModel.unreadCountUpdated()
        }
    }

    @Suppress("unused")
    fun bookmarkWithConfirmDialogIfNeeded(status: Status) {
        // Calls startBookmark directly with no account; this code shows no dialog.
        startBookmark(getBoostedStatusOrStatus(status), null)
    }

    @Suppress("unused")
    fun unbookmarkWithConfirmDialogIfNeeded(status: Status) {
        startUnbookmark(getBoostedStatusOrStatus(status), null)
    }
}
