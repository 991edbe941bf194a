/*
 * Searches back through a Bluesky user's past posts for one target post and reports the result to
 * the fragment through two callbacks. The repository does the search on the Default dispatcher.
 * Its progress callback switches to Main to move a horizontal progress dialog, which the user can
 * cancel. start() launches the work on the fragment's coroutineTarget and closes the dialog once
 * the search ends. It then drops the result if the account changed; otherwise it calls the success
 * callback with the found cid, shows a not-found dialog and calls the failure callback, or hands
 * the error to the view model.
 */
package com.fennoria.pf_bsky.timeline.presenter

import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableStringBuilder
import android.widget.Toast
import com.fennoria.core_bsky.getCreatedAtAsDate
import com.fennoria.core_bsky.getHandleWithoutDefaultDomain
import com.fennoria.pf_bsky.timeline.BsTimelineFragment
import com.fennoria.pf_bsky.timeline.repository.SearchAroundPostsRepository
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.shared_core.util.setRelativeSizeSpan
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.ProgressDialogSupport
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import java.util.Date
import java.util.concurrent.CancellationException
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic

// Blueskyユーザーの過去ポストを遡って対象ポストを検索するロジック
class SearchAroundPostsLogic(
    private val f: BsTimelineFragment,
    private val user: ActorDefsProfileViewBasic,
    searchTargetStatusCid: String,
    private val mSearchTargetStatusCreatedAt: Date?,
    private val mOnSuccessLogic: (foundStatusCid: String) -> Unit,
    private val mOnFailedLogic: () -> Unit,
) {
    private val logger = f.logger

    private val progressDialogSupport by lazy { ProgressDialogSupport() }
    /**
     * Assigned only in start(); the dialog's cancel listener reads it to cancel the running
     * search.
     */
    private lateinit var job: Job
    private val repository = SearchAroundPostsRepository(
        f.requireContext(),
        logger,
        { max, progress ->
            withContext(Dispatchers.Main) {
                // Scales progress to a 0–100 percent, e.g. 30 of 120 gives 25.0, so the dialog
                // gets setProgressMax(25, 100).
                val percent = progress * 100.0 / max
                progressDialogSupport.setProgressMax(percent.toInt(), 100)
            }
        },
        f.tabAccountIdWIN,
        f.pagerFragmentViewModel,
        searchTargetStatusCid,
        user.did
    )

    @SuppressLint("StringFormatMatches")
    private fun showNotFoundDialog(context: Context) {
        MyAlertDialog.Builder(context).apply {
            val ssb = SpannableStringBuilder()
            ssb.append(
                context.getString(
                    R.string.search_around_toots_not_found_message,
                    user.getHandleWithoutDefaultDomain()
                )
            )
            // In debug mode this appends the last loaded post's time and the target time, then
            // shrinks everything after startIndexInfo to 0.8 size.
            if (TkConfig.debugMode) {
                val startIndexInfo = ssb.length
                ssb.appendLine()
                ssb.append("last:  \t")
                    .append(
                        TPDateTimeUtil.formatDateTimeText(context, repository.mLastStatus?.post?.getCreatedAtAsDate())
                    )
                ssb.appendLine()
                ssb.append("target:\t")
                    .append(TPDateTimeUtil.formatDateTimeText(context, mSearchTargetStatusCreatedAt))
                ssb.appendLine()
                ssb.setRelativeSizeSpan(0.8f, startIndexInfo)
            }

            setMessage(ssb)
            setPositiveButton(com.fennoria.common.R.string.common_ok) { dialog, _ ->
                dialog.dismiss()
            }
            show()
        }
    }

    fun start() {
        val context = f.safeGetContext() ?: return
        job = f.coroutineTarget.launch {
            try {
                logger.dd { "start" }

                // Captured before the search so a switch of account during the search can be
                // detected afterwards.
                val oldAccountDbId = AccountChangeDetector(f.accountProvider)

                // 開始メッセージ
                progressDialogSupport.showHorizontal(
                    context,
                    "Searching for @${user.getHandleWithoutDefaultDomain()} posts...",
                    100
                ) { dialog ->
                    dialog.setCancelable(true)
                    // Cancelling the dialog cancels the whole launched job, not only the search.
                    dialog.setOnCancelListener {
                        logger.ww("canceled")

                        // 処理キャンセル
                        job.cancel("cancel by user")
                    }
                }

                // Keeps the failure so it can be reported after the account check, not from inside
                // the catch.
                var searchError: Exception? = null
                val loaded = try {
                    FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                        withContext(Dispatchers.Default) {
                            repository.searchAsync(user)
                        }

                        // Reached only when searchAsync returns normally.
                        true
                    }
                } catch (e: Exception) {
                    searchError = e
                    false
                } finally {
                    // Runs on success, error and cancellation, so the dialog never stays open.
                    progressDialogSupport.close()
                }
                logger.dd { "done, start after logic" }

                // アカウントが切り替わっていたら中断する
                if (oldAccountDbId.isAccountIdChanged()) {
                    // Leaves without calling either callback and without showing any error.
                    return@launch
                }

                // 一度他のコルーチンに処理を譲る
                yield()

                //----------------------------------------
                // 開始！
                val startTime = System.currentTimeMillis()
                val tabInfo = f.paneInfo
                val tabKey = tabInfo.tabKey
                if (!loaded) {
                    // searchError is non-null here, because loaded is false only when the catch
                    // above ran.
                    f.pagerFragmentViewModel.handleException(searchError)
                    return@launch
                }

                // A null cid means the search finished without finding the target post.
                val foundStatusId = repository.foundPostCid
                if (foundStatusId == null) {

                    // 見つからなかったのでダイアログを表示する
                    showNotFoundDialog(context)

                    mOnFailedLogic()

                } else {
                    mOnSuccessLogic(foundStatusId)
                }

                logger.ddWithElapsedTime(
                    "UI Updated [$tabKey] elapsed[{elapsed}ms]",
                    startTime
                )

            } catch (ce: CancellationException) {
                // Reached through the user's dialog cancel; a short toast confirms it.
                logger.dd { "cancel signal detected" }
                logger.ee(ce)
                Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show()
            } catch (t: Throwable) {
                // Any other failure after the search, including one thrown by a callback, goes to
                // the view model.
                f.pagerFragmentViewModel.handleException(t)
            }
        }
    }
}
