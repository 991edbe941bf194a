/*
 * Deletes a tweet after the user confirms in a dialog, then mirrors the deletion locally.
 * deleteTweet checks for a running job before showing the dialog and again when Yes is pressed.
 * doDeleteTweet then calls destroyStatus on the IO dispatcher inside networkLoading and records
 * the deletion in the database. A not-found error counts as an already-deleted tweet. On success
 * it shows a toast, removes the row from the timeline and signals an unread-count update. Any
 * other error goes to the common error message.
 */
package com.fennoria.pf_tw.timeline.presenter

import android.widget.Toast
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.RowType
import com.fennoria.pf_tw.R
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.ui.MyAlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import twitter4j.Status
import twitter4j.TwitterException

class DeleteTweetPresenter(private val f: TwTimelineFragment) {
    private val logger = f.logger
    private fun doDeleteTweet(status: Status?) {
        if (status == null) {
            throw IllegalArgumentException("status is null")
        }
        // Runs in the fragment's own coroutine context. The block's result is true when the tweet
        // no longer existed on the server, and false when this call removed it.
        f.launch(f.coroutineContext) {
            try {
                val deleteResult = FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                    withContext(Dispatchers.IO) {
                        try {
                            val tw = Twitter4JUtil.getTwitterInstance(f.tabAccountId)
                            val deleteStatus = f.pagerFragmentViewModel.lastTwitterRequestDelegate
                                .withProfile("/twitter/Delete", "destroyStatus") {
                                    tw.destroyStatus(status.id)
                                }
                            // Records the id from the status the server returned, while the
                            // not-found branch below uses the requested id.
                            f.viewModel.saveToDatabaseForDeleteAction(deleteStatus.id.toString(), RowType.STATUS)
                            false // alreadyDeleted
                        } catch (e: TwitterException) {
                            if (e.resourceNotFound()) {
                                // 既に存在しないツイートを消した(404エラー)場合は、内部DBからレコードだけ消す
                                f.viewModel.saveToDatabaseForDeleteAction(status.id.toString(), RowType.STATUS)
                                true // alreadyDeleted
                            } else {
                                // Any other Twitter error propagates out of networkLoading to the
                                // catch at the end of the coroutine.
                                throw e
                            }
                        }
                    }
                }

                logger.dd("deleted [${deleteResult}]")

                // The toast is skipped when the fragment has no activity, but the timeline and
                // unread updates below still run.
                f.activity?.let {
                    Toast.makeText(
                        it,
                        if (deleteResult) R.string.already_deleted_message else R.string.deleted_message,
                        Toast.LENGTH_SHORT
                    ).show()
                }

                // ツイート一覧からこのツイートを除去
                reflectToTimeline(f, status.id)

                // 未読数更新
                f.mainActivityViewModel.unreadCountUpdated.call()
            } catch (e: Throwable) {
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }
        }
    }

    private fun reflectToTimeline(fragment: TwTimelineFragment, statusId: Long) {
        // Removes the row from the list data first and then notifies, so the list redraws without
        // the tweet.
        fragment.viewModel.deleteStatus(statusId.toString(), ListData.Type.TW_STATUS)
        fragment.viewModel.notifyListDataChanged()
    }

    fun deleteTweet(status: Status) {
        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        MyAlertDialog.Builder(f.activity)
            .setMessage(R.string.delete_confirm_message)
            .setPositiveButton(R.string.common_yes) { _, _ ->

                if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
                    Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }

                // delete tweet
                doDeleteTweet(status)
            }
            .setNegativeButton(R.string.common_no, null)
            .show()
    }
}
