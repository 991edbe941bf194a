/*
 * Searches, in the fragment's coroutine scope, for a user's note near a target note, and reports
 * the outcome. start shows a cancellable horizontal progress dialog and runs the repository search
 * on Dispatchers.Default. The repository reports progress through a callback that switches back to
 * Main to update the dialog. Cancelling the dialog cancels the same job. A found note id goes to
 * the success callback; otherwise a not-found dialog is shown and the failure callback runs.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableStringBuilder
import android.widget.Toast
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain_fediverse.getCreatedAtAsDate
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_fediverse.mky_timeline.repository.SearchAroundNotesRepository
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.shared_core.util.setRelativeSizeSpan
import java.util.Date
import java.util.concurrent.CancellationException
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.ProgressDialogSupport
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.MisskeyException

@Suppress("LocalVariableName")
class SearchAroundNotesLogic(
    private val f: LegacyTimelineFragment,
    mUserId: String,
    private val mScreenNameWIN: ScreenNameWIN,
    mSearchTargetNoteId: String,
    private val mSearchTargetStatusCreatedAt: Date?,
    private val mOnSuccessLogic: (String) -> Unit,
    private val mOnFailedLogic: () -> Unit,
) {
    private val logger = f.logger

    /**
     * Assigned only in start; the dialog's cancel listener reads it to stop the running search.
     */
    private lateinit var job: Job

    private val progressDialogSupport by lazy { ProgressDialogSupport() }

    /**
     * Built at construction and calls requireContext, so the fragment must be attached when this
     * object is created.
     */
    private val repository = SearchAroundNotesRepository(
        f.requireContext(),
        logger,
        { max, progress ->
            withContext(Dispatchers.Main) {
                // Turns raw progress into a percentage of 100, e.g. progress 30 of max 120 gives
                // 25.
                progressDialogSupport.setProgressMax(((progress * 100.0) / max).toInt(), 100)
            }
        },
        f.tabAccountIdWIN,
        f.pagerFragmentViewModel,
        mSearchTargetNoteId,
        mUserId,
    )

    @SuppressLint("StringFormatMatches")
    private fun showNotFoundDialog(context: Context) {
        val dialogBuilder = MyAlertDialog.Builder(context)
        val message = SpannableStringBuilder()
        message.append(context.getString(R.string.search_around_toots_not_found_message, mScreenNameWIN.toAcct))
        // In debug mode, adds the last fetched note's time and the target time, showing how far
        // back the search reached.
        if (TkConfig.debugMode) {
            // Marks where the debug text starts, so the size span covers only the debug lines and
            // not the main message.
            val _beginIndex = message.length
            message.append("\n")
            message.append("last:  \t").append(
                TPDateTimeUtil.formatDateTimeText(
                    context,
                    repository.mLastNote?.getCreatedAtAsDate()
                )
            )
            message.append("\n")
            message.append("target:\t").append(
                TPDateTimeUtil.formatDateTimeText(
                    context,
                    mSearchTargetStatusCreatedAt
                )
            )
            message.append("\n")
            // 小さく表示
            val smallSize = 0.8f
            message.setRelativeSizeSpan(smallSize, _beginIndex)
        }
        dialogBuilder.setMessage(message)
        dialogBuilder.setPositiveButton(com.fennoria.common.R.string.common_ok) { dialog, _ -> dialog.dismiss() }
        dialogBuilder.show()
    }

    fun start() {
        // Without a context nothing is launched and job stays unassigned.
        val context = f.safeGetContext() ?: return
        job = f.coroutineTarget.launch {
            logger.dd { "start" }

            // result stays null if the search throws a MisskeyException, so that path takes the
            // error branch below.
            var result: Boolean? = null
            var err: MisskeyException? = null
            try {
                val accountChangeDetector = AccountChangeDetector(f.accountProvider)
                progressDialogSupport.showHorizontal(
                    context,
                    "Searching for @" + mScreenNameWIN.toString() + " notes...",
                    100
                ) { d ->
                    d.setCancelable(true)
                    // Cancelling the job makes the suspended search throw CancellationException,
                    // which lands in the catch further down.
                    d.setOnCancelListener {
                        logger.ww("canceled")
                        job.cancel("cancel by user")
                    }
                }
                try {
                    result = FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                        withContext(Dispatchers.Default) {
                            repository.searchAsync(mScreenNameWIN)
                        }
                    }
                } catch (e: MisskeyException) {
                    // Kept so the error can be handled after the dialog is closed.
                    err = e
                } finally {
                    // Runs on success, Misskey error and cancellation alike, so the dialog never
                    // stays open.
                    progressDialogSupport.close()
                }

                logger.dd { "done, start after logic" }
                // If the tab's account changed during the search, the result is dropped and
                // neither callback runs.
                if (accountChangeDetector.isAccountIdChanged()) {
                    return@launch
                }

                // 次のメッセージ処理を開放
                yield()

                // UI更新
                val start = System.currentTimeMillis()
                val tabKey = f.paneInfo.tabKey
                // A false result, or a null one after a MisskeyException, goes to handleException.
                // In that branch err is null when searchAsync returned false without throwing.
                if (result == true) {
                    val foundNoteId = repository.foundNoteId
                    // The search finished but matched nothing, so the user is told and the caller
                    // is notified.
                    if (foundNoteId == null) {
                        showNotFoundDialog(context)
                        mOnFailedLogic()
                    } else {
                        mOnSuccessLogic(foundNoteId)
                    }
                    logger.ddWithElapsedTime("UI Updated [$tabKey] elapsed[{elapsed}ms]", start)
                } else {
                    // エラー処理
                    f.pagerFragmentViewModel.handleException(err)
                }
            } catch (e: CancellationException) {
                logger.dd { "cancel signal detected" }
                // Cancellation is logged as an error and confirmed to the user with a short toast.
                logger.ee(e)
                Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show()
            } catch (e: Throwable) {
                // Any other failure, including ones raised while building the dialog, goes to the
                // view model's shared handler.
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }
}
