/*
 * Deletes a tweet after a yes/no confirmation, then shows a toast, removes the status from the
 * timeline and refreshes the drawer counters. The fragment's running-job check runs before the
 * dialog opens and again when Yes is pressed, because a job may start while the dialog is open.
 * The request runs on the IO dispatcher inside the loading wrapper. A not-found reply counts as a
 * successful delete of a tweet that was already gone, and any other failure goes to the shared
 * error display.
 */
package com.fennoria.timeline_fragment.timeline.usecase

import android.widget.Toast
import com.fennoria.domain.MenuAction
import com.fennoria.core.presenter.ShowTwitterExceptionMessagePresenter
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.timeline_fragment.R
import com.fennoria.timeline_fragment.timeline.TimelineFragment
import com.fennoria.timeline_fragment.util.TPCoroutineUtil
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import twitter4j.Status
import twitter4j.TwitterException

// Title: ツイ消し
class DeleteTweetUseCase(val f: TimelineFragment) {

    /**
     * ツイート削除
     */
    fun deleteTweet(status: Status) {
        // 二重リクエストは行わない
        if (f.isCurrentJobRunning()) {
            // If another job is running, the confirmation dialog never opens.
            Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        MyAlertDialog.Builder(f.activity)
            .setMessage(R.string.delete_confirm_message)
            .setPositiveButton(R.string.common_yes) { _, _ ->
                // 二重リクエストは行わない
                if (f.isCurrentJobRunning()) {
                    // This second check catches a job that started while the dialog was waiting
                    // for an answer.
                    Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }

                doDeleteTweet(status)
            }
            .setNegativeButton(R.string.common_no, null)
            .show()
    }

    /**
     * Holds the loading block's result: either the status the server returned, or null with
     * alreadyDeleted set to true when the server reported not found.
     */
    private inner class StatusWithAlreadyDeletedFlag(internal var status: Status?, internal var alreadyDeleted: Boolean)

    private fun doDeleteTweet(status: Status) {
        if (status == null) throw IllegalArgumentException("status is null")

        val activity = f.activity ?: return MyLog.ee("activity is null")

        f.launch(f.coroutineContext) {
            try {
                val result = TPCoroutineUtil.loading(f) {
                    try {
                        withContext(Dispatchers.IO) {
                            f.firebaseAnalytics.selectContent("/twitter/Delete")
                            val twitter = CoroutineUtil.getTwitterInstance(activity, f.mTabAccountId)
                            val startNanoTime = System.currentTimeMillis()
                            // The status that destroyStatus returns is the one used for the cache
                            // update and for the timeline removal on success.
                            val updatedStatus = twitter.destroyStatus(status.id)
                            f.setLastTwitterRequestProfile("destroyStatus", startNanoTime)

                            // update database(cached)
                            f.saveToDatabaseForCommonAction(f.activity, updatedStatus, MenuAction.Delete)

                            StatusWithAlreadyDeletedFlag(updatedStatus, false)
                        }
                    } catch (e: TwitterException) {
                        if (e.resourceNotFound()) {
                            // ステータス情報がないとき(既に消されている)は指定したステータス情報が正常に削除されたものとみなす
                            //  ローカルDBやメモリキャッシュからも削除する
                            f.saveToDatabaseForCommonAction(f.activity, status, MenuAction.Delete)
                            // The status is null here, so the timeline step below must use the
                            // status argument instead.
                            StatusWithAlreadyDeletedFlag(null, true)
                        } else {
                            // 404以外のエラーはエラーとして処理する
                            throw e
                        }
                    }
                } as StatusWithAlreadyDeletedFlag
                MyLog.dd("deleted")
                f.activity?.let {
                    // alreadyDeleted picks which of the two messages is shown. If the activity is
                    // gone by now, no toast is shown.
                    Toast.makeText(it, if (result.alreadyDeleted) R.string.already_deleted_message else R.string.deleted_message, Toast.LENGTH_SHORT).show()
                }

                // タイムライン上から削除する
                //  404エラーのときは最新情報が取れないのでstatus引数でのステータス情報を使って削除反映する
                if (result.alreadyDeleted) {
                    CommonActionTask.reflectToTimeline(f, status, MenuAction.Delete)
                } else {
                    CommonActionTask.reflectToTimeline(f, result.status, MenuAction.Delete)
                }

                // ドロワーのカウンタを更新
                f.fennoRiaActivity?.onFennoRiaPageLoaded()
            } catch (e: Throwable) {
                // 403なら専用メッセージ、それ以外は共通のエラーメッセージを表示する
                if (!ShowTwitterExceptionMessagePresenter.showDuplicateRetweetFavoriteErrorMessageIf403(
                                f.activity,
                                e,
                                MenuAction.Delete,
                                true)) {
                    // This runs when the 403 helper returns false. Errors thrown anywhere in the
                    // try end up here, including TwitterExceptions other than not-found that were
                    // rethrown above.
                    TPCoroutineUtil.showCommonTwitterErrorMessageIfFragmentAlive(f, e)
                }
            }
        }
    }
}
