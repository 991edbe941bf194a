/*
 * Searches, for one user, for notes around a target status, with a horizontal progress dialog
 * showing while the repository searches on Dispatchers.Default. The repository reports progress
 * through a callback that switches to Main and updates the dialog's percentage. When the search
 * ends, and only if the account did not change meanwhile, the code either shows a not-found dialog
 * and calls the failure callback, calls the success callback, or shows a common error message.
 * Cancelling the dialog cancels the running job.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableStringBuilder
import android.widget.Toast
import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain_fediverse.createdAtAsDate
import com.fennoria.pf_mky_timeline_fragment.repository.SearchAroundNotesRepository
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.shared_core.util.setRelativeSizeSpan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import java.util.Date
import java.util.concurrent.CancellationException
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport
import jp.quasatro.util.TkConfig
import misskey4j.MisskeyException

class SearchAroundNotesLogic(
    private val f: TimelineFragment,
    mUserId: String,
    private val mScreenNameWIN: ScreenNameWIN,
    mSearchTargetStatusId: String,
    private val mSearchTargetStatusCreatedAt: Date?, // デバッグ用
    private val mOnSuccessLogic: () -> Unit,
    private val mOnFailedLogic: () -> Unit,
) {
    /**
     * Created on first use, either in start or from the repository's progress callback.
     */
    private val progressDialogSupport: ProgressDialogSupport by lazy { ProgressDialogSupport() }
    /**
     * Set in start; the dialog's cancel listener reads it, so it must be assigned before the user
     * can cancel.
     */
    private lateinit var job: Job

    private val logger: MyLogger = f.logger
    private val repository: SearchAroundNotesRepository

    init {
        val requireContext = f.requireContext()
        repository = SearchAroundNotesRepository(
            requireContext,
            logger,
            { total, progressPercent ->
                withContext(Dispatchers.Main) {
                    // Converts the ratio to a percent of a fixed max of 100, e.g. progressPercent
                    // 30 and total 120 give 30*100.0/120 = 25.0, so 25 of 100; a total of 0 makes
                    // the double division Infinity or NaN, which toInt turns into Int.MAX_VALUE or
                    // 0.
                    progressDialogSupport.setProgressMax((progressPercent * 100.0 / total).toInt(), 100)
                }
            },
            f.tabAccountIdWIN,
            f.pagerFragmentViewModel,
            mSearchTargetStatusId,
            mUserId
        )
    }

    @SuppressLint("StringFormatMatches")
    private fun showNotFoundDialog(context: Context) {
        MyAlertDialog.Builder(context).apply {
            val messageSpannable = SpannableStringBuilder().apply {
                append(context.getString(R.string.search_around_toots_not_found_message, mScreenNameWIN.toAcct))

                if (TkConfig.debugMode.value) {
                    // デバッグモード時はDEBUG情報も付加する
                    val start = length
                    // 検索範囲
                    append("\n")
                    append("last:  \t")
                    // Shows the repository's last note date next to the target date, giving the
                    // searched range for debugging.
                    append(TPDateTimeUtil.formatDateText(context, repository.mLastNote?.createdAtAsDate))
                    append("\n")
                    append("target:\t")
                    append(TPDateTimeUtil.formatDateText(context, mSearchTargetStatusCreatedAt))
                    append("\n")

                    // start was taken before the debug lines were appended, so only that appended
                    // part is shrunk to 0.8 size.
                    setRelativeSizeSpan(0.8f, start)
                }
            }
            setMessage(messageSpannable)
            setPositiveButton(R.string.common_ok) { dialog, _ ->
                dialog.dismiss()
            }
            show()
        }
    }

    fun start() {
        // Without a live context nothing is launched, and job stays unassigned.
        val context = f.safeGetContext() ?: return

        job = f.coroutineTarget.launch {
            logger.dd("start")

            // result stays null when a MisskeyException is caught, which sends control to the
            // error branch with that exception; a false result takes the same branch with a null
            // exception.
            var result: Boolean? = null
            var misskeyException: MisskeyException? = null
            try {
                val accountChangeDetector = AccountChangeDetector(f.accountProvider)
                progressDialogSupport.showHorizontal(
                    context,
                    "Searching for @$mScreenNameWIN notes...",
                    100,
                ) {
                    it.setCancelable(true)
                    it.setOnCancelListener {
                        logger.ww("canceled")
                        job.cancel("cancel by user")
                    }
                }
                try {
                    result = FragmentCoroutineUtil.networkLoading(f) {
                        withContext(Dispatchers.Default) {
                            repository.searchAsync(mScreenNameWIN)
                        }
                    }
                    // The dialog is closed on every path here; exceptions other than
                    // MisskeyException are rethrown to the outer catches.
                    progressDialogSupport.close()
                } catch (e: MisskeyException) {
                    progressDialogSupport.close()
                    misskeyException = e
                } catch (e: Throwable) {
                    progressDialogSupport.close()
                    throw e
                }
                logger.dd("done, start after logic")
                // Results are dropped if the account changed during the search, so they are not
                // applied to a different account.
                if (accountChangeDetector.isAccountIdChanged) return@launch // already account changed
                // Lets a pending cancellation surface before any UI is updated.
                yield()
                val t = System.currentTimeMillis()
                val tabKey = f.paneInfo.tabKey
                if (result == true) {
                    if (!repository.found) {
                        showNotFoundDialog(context)
                        mOnFailedLogic()
                    } else {
                        mOnSuccessLogic()
                    }
                    logger.ddWithElapsedTime("UI Updated [$tabKey] elapsed[{elapsed}ms]", t)
                } else {
                    CoroutineUtil.showCommonErrorMessageToastOrDialog(context, misskeyException)
                }
            } catch (e: CancellationException) {
                logger.dd("cancel signal detected")
                logger.ee(e)
                Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show()
            } catch (e: Throwable) {
                logger.ee("catch")
                logger.ee(e)
                // Any other failure, including one rethrown from the inner catch, ends up here.
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }
        }
    }
}
