/*
 * Asks the user to confirm reporting a tweet's author as spam, then sends the report in a
 * coroutine owned by the fragment. The dialog's OK handler checks for a running job first;
 * reportStart then makes the v1 reportSpam call for the user's id. The caller's afterLogic runs
 * only when that call returns a non-null result.
 */
package com.fennoria.pf_tw.timeline.usecase

import android.widget.Toast
import com.fennoria.common.R as CommonR
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.core_tw.util.getV1
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_legacy_timeline.util.runWithTwitterInstance
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.ui.MyAlertDialog
import twitter4j.User

class ReportSpamTweetUseCase(
    private val f: PagerFragmentImpl
) {
    /**
     * This is public, unlike logger; the launched coroutine reads it for the runner, the request
     * profiling and the error handling.
     */
    val pagerFragmentViewModel: PagerFragmentViewModelImpl = f.pagerFragmentViewModel
    private val logger = f.logger

    fun confirmReportSpam(user: User, afterLogic: () -> Unit) {
        MyAlertDialog.Builder(f.activity)
            .setMessage(R.string.report_tweet_as_spam_confirm_message)
            .setPositiveButton(CommonR.string.common_ok) { _, _ ->
                if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
                    return@setPositiveButton
                }

                reportStart(user, afterLogic)
            }
            .setNegativeButton(CommonR.string.common_cancel, null)
            .show()
    }

    private fun reportStart(user: User, afterLogic: () -> Unit) {
        f.coroutineTarget.launch {
            val runner = FragmentCoroutineRunner(pagerFragmentViewModel)
            val result = runner.runWithTwitterInstance(null) { twitter ->
                pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile("/twitter/ReportSpam", "reportSpam") {
                    // The report targets the author by user.id, not the tweet itself. withProfile
                    // and the gate wrap the same single call under fixed labels.
                    TPTwitterAPIGate(logger).call("v1.reportSpam") { twitter.getV1().reportSpam(user.id) }
                }
            }

            // If the fragment no longer has a context, the coroutine stops here and skips the
            // toast, afterLogic and the unread-count refresh.
            val context = f.safeGetContext() ?: return@launch
            if (result == null) {
                pagerFragmentViewModel.handleException(null)
            } else {
                Toast.makeText(context, R.string.tweet_reported_message, Toast.LENGTH_SHORT).show()
                afterLogic()
            }
            // This runs after either outcome, once a context was available.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }
}
