/*
 * Asks the user to confirm reporting a tweet's author as spam, then sends the report in a
 * coroutine tied to the fragment and shows the outcome. confirmReportSpam shows the dialog, and on
 * OK calls reportStart unless the view model says a job is already running. reportStart sends
 * reportSpam for the user's id through FragmentCoroutineRunner, wrapped in withProfile. It then
 * shows a toast or error and runs the caller's afterLogic only on success.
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

class ReportSpamTweetUseCase(private val f: PagerFragmentImpl) {
    fun confirmReportSpam(
        user: User,
        afterLogic: () -> Unit
    ) {
        MyAlertDialog.Builder(f.activity)
            .setMessage(R.string.report_tweet_as_spam_confirm_message)
            .setPositiveButton(R.string.common_ok) { _, _ ->
                if (f.pagerFragmentViewModel.isCurrentJobRunning) {
                    Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT)
                        .show()
                    return@setPositiveButton
                }
                reportStart(user, afterLogic)
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun reportStart(
        user: User,
        afterLogic: () -> Unit
    ) {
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
            // If the fragment has lost its context while the request ran, nothing is shown and
            // unreadCountUpdated is not signalled.
            val context = f.safeGetContext() ?: return@launch
            // A null result counts as failure and gets the shared error message.
            if (result == null) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, null)
            } else {
                Toast.makeText(context, R.string.tweet_reported_message, Toast.LENGTH_SHORT).show()
                // Runs only after a non-null result, never after failure or cancel.
                afterLogic()
            }
            // Signalled after both success and failure.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }
}
