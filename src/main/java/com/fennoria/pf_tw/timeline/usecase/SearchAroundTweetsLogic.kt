/*
 * Runs a user-cancellable background search for tweets around a given status of one screen name
 * and reports the outcome on the UI. start launches a coroutine in the fragment's scope and shows
 * a horizontal progress dialog. The repository's progress callback updates that same lazily
 * created dialog, and the dialog is closed in a finally block before any result handling. A
 * completed search calls the success callback, or shows the not-found dialog and then the failure
 * callback. Errors go either to the private-account toast helper or to the view model's exception
 * handler.
 */
package com.fennoria.pf_tw.timeline.usecase

import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableStringBuilder
import android.widget.Toast
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.domain.ScreenName
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.pf_tw.timeline.repository.SearchAroundTweetsRepository
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.shared_core.util.setRelativeSizeSpan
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
    private val f: LegacyTimelineFragment,
    statusId: Long,
    // コンストラクタ引数
    private val mScreenName: ScreenName,
    searchedStatusId: Long,
    private val mSearchTargetStatusCreatedAt: Date,
    private val mOnSuccessLogic: () -> Unit,
    private val mOnFailedLogic: () -> Unit,
) {
    private val logger: MyLogger = f.logger

    // Job
    private lateinit var job: Job

    // リポジトリ
    private val searchAroundTweetsRepository =
        SearchAroundTweetsRepository(
            logger,
            { max, progress ->
                withContext(Dispatchers.Main) {
                    // Progress is scaled to a percentage against a fixed max of 100, so progress
                    // 30 of max 120 gives 25. The lambda only runs during the search, after
                    // construction, so the later-declared progressDialogSupport is initialized by
                    // then.
                    progressDialogSupport.setProgressMax((progress * 100.0 / max).toInt(), 100)
                }
            },
            f.tabAccountId,
            f.pagerFragmentViewModel,
            searchedStatusId,
            statusId,
        )

    /**
     * One instance is shared by the progress callback, showHorizontal and close.
     */
    private val progressDialogSupport: ProgressDialogSupport by lazy { ProgressDialogSupport() }

    @SuppressLint("StringFormatMatches")
    private fun showNotFoundDialog(context: Context) {
        // The message is the screen name plus the repository's searchedCount; in debug mode it
        // also gets timestamps for the last fetched status and the target status.
        val builder = MyAlertDialog.Builder(context)

        val msg = SpannableStringBuilder()

        // 1行目
        msg.append(
            context.getString(
                R.string.search_around_tweets_not_found_message,
                mScreenName.rawValue,
                searchAroundTweetsRepository.searchedCount,
            ),
        )

        // デバッグモード
        if (TkConfig.debugMode) {
            // orgLen marks where the debug text starts, so only the appended lines get the 0.8
            // relative size span.
            val orgLen = msg.length
            // 2行目以降
            msg.append("\n")
            // mLastStatus is null when nothing was fetched, and then the "last" line is skipped.
            searchAroundTweetsRepository.mLastStatus?.let {
                msg.append("last:  \t").append(TPDateTimeUtil.formatDateTimeText(context, it.createdAt)).append("\n")
            }
            msg.append("target:\t").append(
                TPDateTimeUtil.formatDateTimeText(
                    context,
                    mSearchTargetStatusCreatedAt,
                ),
            ).append("\n")
            msg.setRelativeSizeSpan(0.8f, orgLen)
        }

        builder.setMessage(msg)
        builder.setPositiveButton(com.fennoria.common.R.string.common_ok) { dialog, _ ->
            dialog.dismiss()
        }
        builder.show()
    }

    fun start() {
        // Without a context nothing is launched, and job stays unassigned.
        val context = f.safeGetContext() ?: return

        job = f.coroutineTarget.launch {
            logger.dd { "start" }

            try {
                val accountChangeDetector = AccountChangeDetector(f.accountProvider)

                // The max of 100 matches the percentage computed in the repository callback.
                progressDialogSupport.showHorizontal(context, "Searching for @$mScreenName tweets...", 100) { dialog ->
                    // キャンセル可能にする
                    dialog.setCancelable(true)
                    dialog.setOnCancelListener {
                        logger.ww("canceled")
                        // The cancel listener reads job only after launch has returned and
                        // assigned it. Cancelling makes the next suspension point throw
                        // CancellationException, which the outer catch turns into a toast.
                        job.cancel("cancel by user")
                    }
                }

                // found stays null when searchAsync throws, so that case falls into the error
                // branch below.
                var found: Boolean? = null
                var error: TwitterException? = null
                try {
                    found = FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                        withContext(Dispatchers.IO) {
                            searchAroundTweetsRepository.searchAsync(mScreenName)
                        }
                    }
                } catch (e: TwitterException) {
                    error = e
                } finally {
                    // Closing here covers success, a TwitterException and cancellation alike.
                    progressDialogSupport.close()
                }

                logger.dd { "done, start after logic" }

                // If the account changed while searching, the results are dropped without any UI
                // update.
                if (accountChangeDetector.isAccountIdChanged()) {
                    return@launch
                }

                // yield gives one more cancellation check before UI work starts.
                yield()
                val start = System.currentTimeMillis()

                val tabKey = f.paneInfo.tabKey
                // found == true only means the search finished; the repository's found flag says
                // whether the target was reached.
                if (found == true) {
                    // 結果の処理
                    if (!searchAroundTweetsRepository.found) {
                        // 見つからなかった
                        showNotFoundDialog(context)

                        // UI更新
                        mOnFailedLogic()
                    } else {
                        // UI更新
                        mOnSuccessLogic()
                    }
                    logger.ddWithElapsedTime("UI Updated [$tabKey] elapsed[{elapsed}ms]", start)
                } else {
                    // エラーの理由で見つからなかった場合

                    // 鍵アカの場合は対応しないので無視
                    if (Twitter4JUtil.showPrivateAccountTimelineWarningToast(context, error)) {
                        logger.i("private のTLは見れなくて当然なので無視する")
                    } else {
                        // error is still null here if networkLoading returned false or null
                        // without throwing.
                        f.pagerFragmentViewModel.handleException(error)
                    }
                }
            } catch (e: CancellationException) {
                // This catch comes before Throwable, so a user cancel shows "Cancelled" instead of
                // reaching handleException.
                logger.dd { "cancel signal detected" }
                logger.ee(e)
                Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show()
            } catch (e: Throwable) {
                // Any other failure, including non-Twitter exceptions from the dialog or the
                // callbacks, goes to the view model.
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }
}
