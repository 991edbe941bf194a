/*
 * Asks the user to confirm reporting a user as spam, then sends the report in a coroutine tied to
 * the fragment and shows the outcome. confirmReportSpam shows the dialog, and on OK calls
 * reportStart unless the view model says a job is already running. reportStart sends reportSpam
 * for the user's id through FragmentCoroutineRunner, wrapped in withProfile. It then shows a
 * success toast or the shared error message; unlike the tweet variant, it takes no follow-up
 * callback.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.usecase

import android.widget.Toast
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.ui.MyAlertDialog
import twitter4j.User

class ReportSpamUserUseCase(private val f: PagerFragmentImpl) {
    fun confirmReportSpam(user: User) {
        MyAlertDialog.Builder(f.activity)
            .setTitle("@" + user.screenName)
            .setMessage(R.string.report_spam_confirm_message)
            .setPositiveButton(R.string.common_ok) { _, _ ->
                if (f.pagerFragmentViewModel.isCurrentJobRunning) {
                    Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT)
                        .show()
                    return@setPositiveButton
                }
                reportStart(user)
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun reportStart(user: User) {
        f.coroutineTarget.launch {
            val result = FragmentCoroutineRunner.runWithTwitterInstance(
                f,
                null
            ) { twitter ->
                f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
                    "/twitter/ReportSpam",
                    "reportSpam"
                ) {
                    twitter.reportSpam(user.id)
                }
            }
            // If the context is gone after the request, the method returns early and skips both
            // the message and the unread-count signal.
            val context = f.safeGetContext() ?: return@launch
            // A null result from the runner counts as failure.
            if (result == null) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, null)
            } else {
                Toast.makeText(context, R.string.user_reported_message, Toast.LENGTH_SHORT).show()
            }
            // Fires whether or not the report succeeded.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }
}
