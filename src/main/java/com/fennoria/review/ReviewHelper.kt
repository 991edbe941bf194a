/*
 * Shows the app's own review prompt and, if the user agrees, hands off to the Play in-app review
 * API. showReviewDialogIfNeeded checks the stored condition, shows the dialog and marks the review
 * as completed straight away. The analytics callback runs later, only after the user presses Yes
 * and the review info request finishes.
 */
package com.fennoria.review

import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.review.repository.ReviewPreferenceRepository
import jp.quasatro.util.MyLogger

class ReviewHelper(
        private val activity: ComponentActivity,
        private val logger: MyLogger
) {

    /**
     * ストアのレビューフローを開始する
     * @param onComplete レビュー情報の取得に成功したかどうかを受け取るコールバック
     */
    private fun startStoreReviewFlow(onComplete: (Boolean) -> Unit) {
        // A new ReviewManager is created for each attempt, bound to the held activity.
        val manager = ReviewManagerFactory.create(activity)
        val request = manager.requestReviewFlow()
        // The listener runs asynchronously when Play answers. On success it reports true before
        // launching the review flow, so onComplete does not wait for the flow to finish.
        request.addOnCompleteListener { task: Task<ReviewInfo?> ->
            if (task.isSuccessful) {
                logger.dd { "success" }
                onComplete(true)
                // We got the ReviewInfo object
                val reviewInfo = task.result
                val flow = manager.launchReviewFlow(activity, reviewInfo)
                flow.addOnCompleteListener {
                    logger.dd { "The flow has finished." }
                }

            } else {
                logger.dd { "error or something" }

                // On failure it reports false and launches no flow.
                onComplete(false)
            }
        }
    }

    /**
     * レビューダイアログ（自前）を手動で表示する
     * @param onComplete ストアのレビューフローの取得に成功したかどうかを返す
     */
    fun showReviewDialog(onComplete: (Boolean) -> Unit) {
        logger.dd { "start" }
        (activity as AppCompatActivity).let {
            // The trailing lambda is the Yes handler, so the store request starts only after Yes
            // is pressed.
            ReviewDialogFragment.show(it.supportFragmentManager, it) {
                logger.dd { "showReviewDialog: onOkClick" }
                startStoreReviewFlow(onComplete)
            }
        }
    }

    /**
     * 条件を満たす場合だけレビューダイアログを表示
     */
    fun showReviewDialogIfNeeded(firebaseAnalytics: FirebaseAnalyticsCompat) {
        val reviewPreferenceRepository = ReviewPreferenceRepository()
        // setCompleted runs right after the dialog is requested, whichever button is pressed and
        // whether or not the store request succeeds.
        if (reviewPreferenceRepository.isMatchCondition()) {
            logger.dd { "レビューダイアログ表示" }

            showReviewDialog { done ->
                logger.dd { "set completed [$done]" }

                // ダイアログ表示後の行動をロブしておく
                val str = "1".takeIf { done } ?: "0"
                // A failed review info request, for example, sends the event
                // "/review/completed/0", and a successful one sends ".../1".
                firebaseAnalytics.selectItem("/review/completed/$str")
            }

            // レビュー完了した扱いで良いのでは？
            reviewPreferenceRepository.setCompleted()
        }
    }
}
