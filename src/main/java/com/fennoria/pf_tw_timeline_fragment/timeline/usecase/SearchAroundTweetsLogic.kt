/*
 * Runs a background search for tweets around a target status by a screen name, then reports the
 * outcome on screen. start() launches a coroutine on the fragment's coroutine target and shows a
 * cancellable horizontal progress dialog, which the repository's progress callback updates on the
 * main thread. After the search, the repository's found, searchedCount and mLastStatus decide
 * between the failure path with a not-found dialog and the success callback. A TwitterException
 * falls through to a private-account warning or a common error message. A user cancel or any other
 * throwable is caught and reported at the end.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.usecase

import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableStringBuilder
import android.widget.Toast
import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.domain.ScreenName
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.pf_tw_timeline_fragment.timeline.repository.SearchAroundTweetsRepository
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.shared_core.util.setRelativeSizeSpan
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.shared_core.util.TPDateTimeUtil
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import twitter4j.TwitterException
import java.util.Date
import java.util.concurrent.CancellationException

class SearchAroundTweetsLogic(
    private val f: TimelineFragment,
    statusId: Long,
    private val mScreenName: ScreenName,
    userId: Long,
    private val mSearchTargetStatusCreatedAt: Date,
    private val mOnSuccessLogic: () -> Unit,
    private val mOnFailedLogic: () -> Unit
) {

    /**
     * Lazy, so the dialog helper is created on first use, either by showHorizontal or by the first
     * progress update.
     */
    private val progressDialogSupport: ProgressDialogSupport by lazy {
        ProgressDialogSupport()
    }

    private val logger: MyLogger = f.logger

    /**
     * Assigned in start(). The dialog's cancel listener reads it, so it must be set before the
     * user can cancel.
     */
    private lateinit var job: Job

    private val searchAroundTweetsRepository = SearchAroundTweetsRepository(
        logger = logger,
        updateProgress = { max, current ->
            withContext(Dispatchers.Main) {
                // Scales progress to a percentage of a fixed max of 100. For example, max 250 and
                // current 50 gives 20.
                progressDialogSupport.setProgressMax((current * 100.0 / max).toInt(), 100)
            }
        },
        tabAccountId = f.tabAccountId,
        viewModel = f.pagerFragmentViewModel,
        userId = userId,
        statusId = statusId,
    )

    @SuppressLint("StringFormatMatches")
    private fun showNotFoundDialog(context: Context) {
        val ad = MyAlertDialog.Builder(context)

        // The message embeds the screen name and how many tweets the repository searched before
        // giving up.
        val msg = SpannableStringBuilder()
        msg.append(
            context.getString(
                R.string.search_around_tweets_not_found_message,
                mScreenName.rawValue,
                searchAroundTweetsRepository.searchedCount
            )
        )

        // Debug builds add the last searched status time and the target time in smaller text from
        // spanStart onward. This needs mLastStatus to be non-null here.
        if (TkConfig.debugMode.value) {
            val spanStart = msg.length
            msg.append("\n")
                .append("last:  \t").append(TPDateTimeUtil.formatDateText(context, searchAroundTweetsRepository.mLastStatus!!.createdAt)).append("\n")
                .append("target:\t").append(TPDateTimeUtil.formatDateText(context, mSearchTargetStatusCreatedAt)).append("\n")
            msg.setRelativeSizeSpan(0.8f, spanStart)
        }

        ad.setMessage(msg)
        ad.setPositiveButton(R.string.common_ok) { dialog, _ -> dialog?.dismiss() }
        ad.show()
    }

    fun start() {
        // With no context nothing is launched and job stays uninitialized.
        val context = f.safeGetContext() ?: return

        job = f.coroutineTarget.launch {
            logger.dd("start")
            try {
                // アカウント情報の変更を検知するためのヘルパー
                val changeDetector = AccountChangeDetector(f.accountProvider)

                progressDialogSupport.showHorizontal(
                    context = context,
                    title = "Searching for @$mScreenName tweets...",
                    progressMax = 100
                ) {
                    // Cancelling the dialog cancels the whole job. The resulting
                    // CancellationException is caught below and shows the "Cancelled" toast.
                    it.isCancelable = true
                    it.setOnCancelListener {
                        logger.ww("canceled")
                        job.cancel("cancel by user")
                    }
                }

                // Both stay null unless set. A TwitterException leaves result null, which routes
                // to the error branch with the exception kept for classification.
                var result: Boolean? = null
                var eForExceptionDetector: TwitterException? = null
                try {
                    result = FragmentCoroutineUtil.networkLoading(f) {
                        withContext(Dispatchers.IO) {
                            searchAroundTweetsRepository.searchAsync(mScreenName)
                        }
                    }
                } catch (e: TwitterException) {
                    eForExceptionDetector = e
                } finally {
                    // Closes the dialog whether the search succeeded, threw, or was cancelled.
                    progressDialogSupport.close()
                }

                logger.dd("done, start after logic")
                // If the account changed during the search, the result is dropped without any UI
                // feedback.
                if (changeDetector.isAccountIdChanged) {
                    return@launch
                }

                // Gives a cancellation point before touching the UI.
                yield()

                val startTimeInMills = System.currentTimeMillis()
                val tabKey = f.paneInfo.tabKey
                if (result == true) {
                    // 検索が完了したら、後続処理を実行する
                    val afterLogic: (() -> Unit) = when {
                        // Only an explicit false counts as not found. Any other value takes the
                        // success path.
                        searchAroundTweetsRepository.found == false -> {
                            // targetが見つからなかった
                            showNotFoundDialog(context)
                            mOnFailedLogic
                        }
                        else -> {
                            mOnSuccessLogic
                        }
                    }
                    afterLogic.invoke()

                    logger.ddWithElapsedTime(
                        "UI Updated [$tabKey] elapsed[{elapsed}ms]",
                        startTimeInMills
                    )
                } else {
                    // 非公開アカウントなら警告のみ表示して無視する
                    if (SharedUtil.showPrivateAccountTimelineWarningToast(
                            context,
                            eForExceptionDetector
                        )
                    ) {
                        logger.i("private のTLは見れなくて当然なので無視する")
                    } else {
                        CoroutineUtil.showCommonErrorMessageToastOrDialog(context, eForExceptionDetector)
                    }
                }
            } catch (e: CancellationException) {
                logger.dd("cancel signal detected")
                logger.ee(e)
                Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show()
            } catch (t: Throwable) {
                logger.ee("catch")
                logger.ee(t)
                // Any other failure is shown only while the fragment is still alive.
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, t)
            }
        }
    }
}
