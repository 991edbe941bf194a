/*
 * Runs a cancellable background search of a user's toots for one target status, with a horizontal
 * progress dialog open while the repository works. start() launches a coroutine on the fragment's
 * coroutine target. The repository reports progress through a callback that switches to the main
 * thread to update the dialog. The dialog's cancel listener cancels the same job. When the search
 * ends, either the success callback runs, or a not-found dialog and the failure callback run, or
 * an error is shown; results are dropped if the tab's account changed meanwhile.
 */
package com.fennoria.pf_fediverse.mst_timeline.usecase

import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableStringBuilder
import android.widget.Toast
import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_fediverse.mst_timeline.repository.SearchAroundTootsRepository
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.shared_core.util.setRelativeSizeSpan
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import mastodon4j.api.exception.MastodonException
import java.util.Date
import java.util.concurrent.CancellationException

class SearchAroundTootsLogic(
    private val f: PagerFragmentImpl,
    mUserId: String,
    val mScreenNameWIN: ScreenNameWIN,
    mSearchTargetStatusId: String,
    private val mSearchTargetStatusCreatedAt: Date?,
    private val mOnSuccessLogic: () -> Unit,
    private val mOnFailedLogic: () -> Unit,
) {
    /**
     * Assigned by start() and read by the progress dialog's cancel listener; reading it before
     * start() has assigned it throws.
     */
    lateinit var job: Job

    private val progressDialogSupport by lazy { ProgressDialogSupport() }
    private val logger: MyLogger = f.logger
    private val repository: SearchAroundTootsRepository = SearchAroundTootsRepository(
        f.requireContext(),
        logger,
        { max, value ->
            withContext(Dispatchers.Main) {
                // Scales the repository's progress to a fixed maximum of 100 with integer
                // truncation, e.g. value 1 of max 3 gives 33.
                progressDialogSupport.setProgressMax((value * 100.0 / max).toInt(), 100)
            }
        },
        f.tabAccountIdWIN,
        f.pagerFragmentViewModel,
        mSearchTargetStatusId,
        mUserId,
        false,
    )

    @SuppressLint("StringFormatMatches")
    private fun showNotFoundDialog(context: Context) {
        @Suppress("DEPRECATION")
        val dialogBuilder = MyAlertDialog.Builder(context)
        val body = SpannableStringBuilder()
        body.append(
            context.getString(
                R.string.search_around_toots_not_found_message,
                mScreenNameWIN.toAcct
            )
        )
        // In debug mode, appends the creation time of the last status the repository fetched and
        // the target's creation time. The 0.8 relative size applies only from start, the end of
        // the normal message, so just these debug lines are shrunk.
        if (TkConfig.debugMode) {
            val start = body.length
            body.append("\n")
            body.append("last:  \t").append(
                TPDateTimeUtil.formatDateText(
                    context,
                    repository.mLastStatus?.createdAtAsDate
                )
            )
            body.append("\n")
            body.append("target:\t")
                .append(TPDateTimeUtil.formatDateText(context, mSearchTargetStatusCreatedAt))
            body.append("\n")
            body.setRelativeSizeSpan(0.8f, start)
        }
        dialogBuilder.setMessage(body)
        dialogBuilder.setPositiveButton(
            com.fennoria.common.R.string.common_ok
        ) { dialog, _ -> dialog.dismiss() }
        dialogBuilder.show()
    }

    fun start() {
        // Without a context nothing is launched and job stays unassigned.
        val context = f.safeGetContext() ?: return

        job = f.coroutineTarget.launch {
            logger.dd("start")
            try {
                val accountChangeDetector = AccountChangeDetector(f.accountProvider)

                // プログレスダイアログ
                progressDialogSupport.showHorizontal(
                    context,
                    "Searching for @" + mScreenNameWIN.toString() + " toots...",
                    100
                ) { progressDialog ->
                    progressDialog.setCancelable(true)
                    progressDialog.setOnCancelListener {
                        logger.ww("canceled")
                        job.cancel("cancel by user")
                    }
                }
                // the error is shown only after the account check below
                var mastodonException: MastodonException? = null
                // Holds the search's Boolean result, or null when a MastodonException was caught;
                // the finally block closes the progress dialog on every path, cancellation
                // included.
                val successful = try {
                    FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                        withContext(Dispatchers.Default) {
                            repository.searchAsync(mScreenNameWIN)
                        }
                    }
                } catch (e: MastodonException) {
                    mastodonException = e
                    null
                } finally {
                    progressDialogSupport.close()
                }

                logger.dd("done, start after logic")
                // The detector was created before the search, so this compares the account at
                // launch with the current one.
                if (accountChangeDetector.isAccountIdChanged()) {
                    // アカウントが変わっていたら処理を継続しない
                    return@launch
                }

                // Suspension point that throws CancellationException if the user cancelled after
                // the search finished but before any UI update.
                yield()

                val startAfterLogic = System.currentTimeMillis()
                val tabKey = f.paneInfo.tabKey
                // Only an explicit true counts as success; false or null both take the error
                // branch.
                @Suppress("LABEL_NAME_CLASH")
                if (successful == true) {
                    // ダイアログ
                    if (repository.found) {
                        mOnSuccessLogic()
                    } else {
                        // The dialog is shown before the failure callback runs.
                        showNotFoundDialog(context)
                        mOnFailedLogic()
                    }
                    logger.ddWithElapsedTime("UI Updated [$tabKey] elapsed[{elapsed}ms]", startAfterLogic)
                } else {
                    // mastodonException is null here when the search returned false rather than
                    // throwing.
                    CoroutineUtil.showCommonErrorMessageToastOrDialog(context, mastodonException)
                }

            } catch (e: CancellationException) {
                // Reached when the user cancels the progress dialog, which cancels job; the
                // cancellation is logged and reported with a toast instead of propagating.
                logger.dd("cancel signal detected")
                logger.ee(e)
                Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show()
            } catch (e: Throwable) {
                logger.ee("catch")
                logger.ee(e)
                // Any other failure is reported only if the fragment is still alive.
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }
        }
    }
}
