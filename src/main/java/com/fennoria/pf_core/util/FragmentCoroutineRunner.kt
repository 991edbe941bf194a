/*
 * Runs a suspend block on the IO dispatcher while a progress dialog is shown, and returns null if
 * the account changed during the run or the block failed. Either constructor resolves the pager
 * view model, whose logger, account id, dialog and exception handling every call uses. The
 * timeline constructor also keeps its view model, which chooses the loading helper.
 * runWithInstance wraps the block and passes it to the private runner.
 */
package com.fennoria.pf_core.util

import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_api.LegacyTimelineFragmentViewModel
import com.fennoria.pf_api.PagerFragmentViewModel
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.shared_core.util.AccountChangeDetector
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class FragmentCoroutineRunner {
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl
    private val viewModel: LegacyTimelineFragmentViewModel?
    val logger: MyLogger
    val accountIdWIN: AccountIdWIN

    constructor(pagerFragmentViewModel: PagerFragmentViewModel) {
        // Throws ClassCastException if the argument is not a PagerFragmentViewModelImpl.
        this.pagerFragmentViewModel = pagerFragmentViewModel as PagerFragmentViewModelImpl
        this.viewModel = null
        this.logger = this.pagerFragmentViewModel.logger
        this.accountIdWIN = this.pagerFragmentViewModel.tabAccountIdWIN
    }

    constructor(viewModel: LegacyTimelineFragmentViewModel) {
        this.pagerFragmentViewModel = viewModel.pagerFragmentViewModel as PagerFragmentViewModelImpl
        this.viewModel = viewModel
        this.logger = this.pagerFragmentViewModel.logger
        this.accountIdWIN = this.pagerFragmentViewModel.tabAccountIdWIN
    }

    private suspend fun <T : Any?> runWithProgressDialogAndAccountChangeDetection(
        message: String?,
        theBackgroundLogic: suspend () -> T
    ): T? {
        return try {
            // Built before the dialog starts so the check after the block compares against the
            // account at the start.
            val accountChangeDetector = AccountChangeDetector(pagerFragmentViewModel.accountProvider)
            // A null message shows empty text and passes false as the second argument.
            val result = pagerFragmentViewModel.progressDialog(message ?: "", message != null) {
                theBackgroundLogic()
            }

            logger.dd { "done, start after logic" }

            // アカウントが変更されている
            if (accountChangeDetector.isAccountIdChanged()) {
                // The block's result is dropped, so callers get the same null as on failure or
                // cancellation.
                return null
            }
            return result
        } catch (e: CancellationException) {

            // Cancellation is only logged and never reaches handleException.
            logger.ee(MyLog.callerMethodName + ": catch, ignore")
            logger.ee(e)

            null
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            // Any other error, including from the dialog or loading helper, goes to the view
            // model's handler.
            pagerFragmentViewModel.handleException(e)
            null
        }
    }

    suspend fun <T : Any?> runWithInstance(
        message: String?,
        theBackgroundLogic: suspend () -> T
    ): T? {
        return runWithProgressDialogAndAccountChangeDetection(message) {
            // Uses the pager-clearing helper only when built from a timeline view model.
            val r = if (viewModel != null) {
                FragmentCoroutineUtil.networkLoadingWithPagerClear(viewModel) {
                    withContext(Dispatchers.IO) { theBackgroundLogic() }
                }
            } else {
                FragmentCoroutineUtil.networkLoading(pagerFragmentViewModel) {
                    withContext(Dispatchers.IO) { theBackgroundLogic() }
                }
            }
            r
        }
    }
}
