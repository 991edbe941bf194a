/*
 * Pins or unpins a status in the background through MstPinActionUseCase, then shows a message and
 * updates the timeline. Both actions return early while another job is running. On success the
 * returned status replaces the list row and a delayed reload fetches it again one second later.
 * Any error goes to handleException. The unread-count event fires after both success and failure.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import com.fennoria.domain.PaneType
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.pf_fediverse.FediverseFragmentUtil
import com.fennoria.pf_fediverse.mst_timeline.usecase.MstPinActionUseCase
import com.fennoria.public_resource.R
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import mastodon4j.api.entity.Status

class MstPinPresenter(private val viewModel: TimelineViewModel) {

    /**
     * Lazy, so the logger is read from the view model only on first use.
     */
    private val logger: MyLogger by lazy {
        viewModel.logger
    }

    private val pagerFragmentViewModel: PagerFragmentViewModelImpl = viewModel.pagerFragmentViewModel

    fun pinToot(status: Status) {
        // A true result means another job is running, so no second pin request is launched.
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }
        viewModel.coroutineScope.launch {
            // The account is read once, so the use case and the snackbar refer to the same tab
            // account.
            val accountId = viewModel.tabAccountIdWIN
            try {
                // true pins and false unpins; updatedStatus carries the status state that the use
                // case returns.
                val useCaseResultData = MstPinActionUseCase(viewModel, status, accountId).startAsync(true)

                viewModel.mainActivityViewModel.showSnackbarOrToastWithAccountId(accountId, R.string.pinned_toot)

                // UIに反映
                FediverseFragmentUtil.replaceMstStatus(viewModel, useCaseResultData.updatedStatus)
                // Redraws the whole list, unlike the single-index refresh used by the reload
                // presenter.
                viewModel.notifyListDataChanged()

                // ステータスをリロード
                MstFragmentReloadTootPresenter(viewModel).startReloadStatusAfterDelaying(status.id, viewModel.tabAccountIdWIN)
            } catch (e: Throwable) {
                // When an exception is thrown, the snackbar, replacement and delayed reload that
                // follow the failing step are skipped.
                pagerFragmentViewModel.handleException(e)
            }
            // Runs after either success or a handled failure.
            viewModel.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    fun unpinToot(status: Status) {
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }
        viewModel.coroutineScope.launch {
            val accountId = viewModel.tabAccountIdWIN
            try {
                val useCaseResultData = MstPinActionUseCase(viewModel, status, accountId).startAsync(false)

                viewModel.mainActivityViewModel.showSnackbarOrToastWithAccountId(accountId, R.string.unpinned_toot)

                // 固定されたトゥートタブでは強制リロードする
                if (pagerFragmentViewModel.paneType == PaneType.MST_USER_PINNED_TOOTS) {
                    // On the pinned-toots pane the whole list is reloaded instead of the row being
                    // replaced in place, and no delayed status reload is scheduled.
                    pagerFragmentViewModel.doForceReloadEvent.call()
                } else {
                    // UIに反映
                    FediverseFragmentUtil.replaceMstStatus(viewModel, useCaseResultData.updatedStatus)
                    viewModel.notifyListDataChanged()

                    // ステータスをリロード
                    MstFragmentReloadTootPresenter(viewModel).startReloadStatusAfterDelaying(status.id, accountId)
                }
            } catch (e: Throwable) {
                pagerFragmentViewModel.handleException(e)
            }
            // Fires whether the unpin succeeded or its exception was handled.
            viewModel.mainActivityViewModel.unreadCountUpdated.call()
        }
    }
}
