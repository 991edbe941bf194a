/*
 * Confirms and sends a spam report against a user account, with the dialog titled by the user's
 * @screenName. The OK handler skips the report when showToastIfCurrentJobRunning returns true.
 * Otherwise reportStart launches a fragment coroutine that calls v1 reportSpam with the user's id.
 * It then shows a toast or passes null to handleException. No caller callback follows a success.
 */
package com.fennoria.pf_tw.timeline.usecase

import android.widget.Toast
import com.fennoria.common.R as CommonR
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.core_tw.util.getV1
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_legacy_timeline.util.runWithTwitterInstance
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.ui.MyAlertDialog
import twitter4j.User

class ReportSpamUserUseCase(
    private val f: PagerFragmentImpl
) {
    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    private val logger = f.logger

    fun confirmReportSpam(user: User) {
        MyAlertDialog.Builder(f.activity)
            .setTitle("@${user.screenName}")
            .setMessage(R.string.report_spam_confirm_message)
            .setPositiveButton(CommonR.string.common_ok) { _, _ ->
                if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
                    return@setPositiveButton
                }

                reportStart(user)
            }
            .setNegativeButton(CommonR.string.common_cancel, null)
            .show()
    }

    private fun reportStart(user: User) {
        f.coroutineTarget.launch {
            val runner = FragmentCoroutineRunner(pagerFragmentViewModel)
            val result = runner.runWithTwitterInstance(null) { twitter ->
                pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile("/twitter/ReportSpam", "reportSpam") {
                    // The request is profiled and gated under the same labels the tweet report
                    // uses, so both are recorded alike.
                    TPTwitterAPIGate(logger).call("v1.reportSpam") { twitter.getV1().reportSpam(user.id) }
                }
            }

            // A missing context ends the coroutine before any feedback or the unread-count
            // refresh.
            val context = f.safeGetContext() ?: return@launch
            if (result == null) {
                pagerFragmentViewModel.handleException(null)
            } else {
                Toast.makeText(context, R.string.user_reported_message, Toast.LENGTH_SHORT).show()
            }
            // This is reached both after a successful report and after a null result.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }
}
