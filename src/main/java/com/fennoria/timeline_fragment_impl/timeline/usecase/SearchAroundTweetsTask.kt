/*
 * Finds a target tweet by first checking the local tab database for its id under the user's
 * own-tweets tab key, and otherwise paging backwards through the user's timeline in four requests
 * of growing size until the id appears, a short page comes back or the pages run out. Every
 * fetched status, after retweets from no-retweet users are removed, is saved to the database with
 * its dump info before the task finishes. Progress goes to a horizontal dialog opened in
 * onPreExecute. mFound and mLastStatus are set on the background thread and read later in
 * onPostExecuteWithContextFragment to pick the success callback, or a not-found dialog plus the
 * failure callback, or an error toast.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.text.SpannableStringBuilder
import android.widget.Toast
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.core.util.NoRetweetsIdsManager
import com.fennoria.core.util.setRelativeSizeSpan
import com.fennoria.db_api.StatusDumpInfo
import com.fennoria.domain.TabKey
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.repository.TwitterRepository
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.runBlocking
import twitter4j.Paging
import twitter4j.ResponseList
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException
import java.util.Date

/**
 * mOnSuccessLogic runs only when the target was found; mOnFailedLogic runs when the search
 * completed without finding it, but not on errors or cancellation.
 */
internal class SearchAroundTweetsTask(
    fragment: TimelineFragment,
    private val mUserId: Long,
    private val mScreenName: String,
    private val mSearchTargetStatusId: Long,
    private val mSearchTargetStatusCreatedAt: Date,
    private val mOnSuccessLogic: () -> Unit,
    private val mOnFailedLogic: () -> Unit
) : MyTwitterAsyncTaskWithInstanceFragment<String, Int, Boolean, TimelineFragment>(fragment) {
    private val logger = fragment.logger

    /**
     * Set either by the database lookup or by the paging loop; a true result with mFound still
     * false means the search finished without a hit.
     */
    private var mFound = false

    /**
     * Only assigned when the target was not found; holds the oldest fetched status, whose date is
     * shown only in the debug lines of the not-found dialog.
     */
    @Suppress("JoinDeclarationAndAssignment")
    private var mLastStatus: Status? = null

    // 各回の取得件数
    private val mPageCounts = intArrayOf(20, 50, 100, 130) // 300件

    /**
     * Returns true when the tweet is in the database or when paging and saving both completed,
     * whether or not the tweet was found; false when paging produced no list; null after a
     * cancellation.
     */
    override fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        f: TimelineFragment,
        vararg params: String
    ): Boolean? {
        if (TkConfig.debugMode.value) {
            Twitter4JUtil.dumpHttp2Info(twitter)
        }

        // The database lookup and the save both use this key, so fetched tweets land in the same
        // tab that was searched.
        val tabKey = TabKey.makeMytweetTabKey(mScreenName)

        // DBを検索
        if (doSearchFromDB(f, tabKey)) {
            logger.dd("found in DB")
            // No paging happened, so the dialog jumps straight to full.
            publishProgress(100, 100)
            return true
        }

        if (isCancelled) {
            logger.dd("cancel detected(after db load)")
            return null
        }

        try {
            // User Timelineを検索
            val dumpInfoList = ArrayList<StatusDumpInfo>()
            val statusList = doSearchFromUserTimelines(twitter, dumpInfoList, tabKey, f)

            if (isCancelled) {
                logger.dd("cancel detected(after search)")
                return null
            }

            // A null list means paging stopped before returning anything, which is reported as a
            // failure.
            if (statusList == null) {
                return false
            }

            // DBに保存
            publishProgress(100, 100)
            // runBlocking holds this background thread until the save finishes, so the result is
            // delivered only after the tweets are stored; media is not saved along with them.
            runBlocking {
                val saveStatusTimelineUseCase =
                    SaveStatusToDatabaseUseCase(dumpInfoList, statusList, tabKey, f.mTabAccountId)
                saveStatusTimelineUseCase.execute(saveTweetWithMedia = false)
            }

            if (isCancelled) {
                logger.dd("cancel detected(after save db)")
                return null
            }

            return true
        } catch (e: TwitterException) {
            // Records the rate limit from the failed call on the fragment, then rethrows so the
            // base task handles the error.
            f.lastRateLimitStatus = e.rateLimitStatus
            throw e
        }
    }

    /**
     * The found flag simply mirrors whether a tab record exists for this account, tab key and
     * target status id.
     */
    private fun doSearchFromDB(fragment: TimelineFragment, tabKey: TabKey): Boolean {
        val searchInfo = fragment.tabRepository
            .hasTabRecord(fragment.mTabAccountId, tabKey, mSearchTargetStatusId)
        mFound = searchInfo
        return mFound
    }

    private fun doSearchFromUserTimelines(
        twitter: Twitter,
        dumpInfoList: ArrayList<StatusDumpInfo>,
        tabKey: TabKey,
        fragment: TimelineFragment
    ): ResponseList<Status>? {
        // -1 leaves the first request without an upper bound; later pages set maxId to one below
        // the oldest id already fetched.
        var maxId: Long = -1
        var roughStatusList: ResponseList<Status>? = null
        run {
            var pageCountIndex = 0
            while (pageCountIndex < mPageCounts.size) {
                val page = pageCountIndex + 1
                // The total is the page count plus one, 5 here, so before the first request the
                // dialog shows 1/5 = 20%, after it 2/5 = 40%, and after the fourth request 5/5 =
                // 100%.
                publishProgress(mPageCounts.size + 1, page)

                // debug
                val startTimeInMillis = System.currentTimeMillis()

                // Page sizes come from mPageCounts in order: 20, 50, 100, then 130 statuses.
                val statusList = fragment.lastTwitterRequestDelegate.withProfile("getUserTimeline") {
                    val paging = Paging()
                    paging.count = mPageCounts[pageCountIndex]
                    if (maxId > 0) {
                        paging.maxId = maxId
                    }
                    twitter.getUserTimeline(mUserId, paging)
                }
                logger.ddWithElapsedTime("api call end [$tabKey][${statusList.size}] elapsed[{elapsed}ms]", startTimeInMillis)
                fragment.lastRateLimitStatus = statusList.rateLimitStatus

                if (TkConfig.debugMode.value) {
                    Twitter4JUtil.dumpHttp2Info(twitter)
                }

                publishProgress(mPageCounts.size + 1, pageCountIndex + 2)

                if (isCancelled) {
                    logger.dd("cancel detected(after search)[" + page + "/" + mPageCounts.size + "]")
                    return null
                }

                // リツイート非表示チェック
                val fetchedCount = statusList.size
                // Taken before retweet filtering so the next maxId follows the oldest status the
                // API returned, even if that status is removed from the list.
                val fetchedLastStatusId = if (fetchedCount > 0) statusList[fetchedCount - 1].id else -1L
                NoRetweetsIdsManager.removeRetweetsInNoRetweetsIds(
                    statusList,
                    fragment.tabAccountUserId
                )

                TwitterRepository.gatherStatusDumpInfo(statusList, dumpInfoList)

                // The first page's list becomes the accumulator and later pages are appended to
                // it, so roughStatusList keeps the first response's own fields, such as its rate
                // limit status.
                if (roughStatusList != null) {
                    roughStatusList.addAll(statusList)
                } else {
                    roughStatusList = statusList
                }

                logger.ddWithElapsedTime("dumpInfo gathered [$tabKey] elapsed[{elapsed}ms]", startTimeInMillis)

                // リスト中に探しているIDを持つものがあるか
                for (status in statusList) {
                    if (status.id == mSearchTargetStatusId) {
                        mFound = true
                        break
                    }
                }

                // The event name carries the request number, e.g. a hit on the third request logs
                // found_at_3_times.
                if (mFound) {
                    logger.dd("found")
                    fragment.firebaseAnalytics.selectItem(
                        "/twitter/search_around_tweets/found_at_$page" + "_times",
                        fragment.requireContext()
                    )
                    break
                }

                logger.dd("not found[$pageCountIndex]")

                // 取得件数が少ない場合は終了する (これ以上ないと判断する)
                if (fetchedCount == 0 || fetchedCount < mPageCounts[pageCountIndex]) {
                    logger.dd("件数が少ないので終了[" + statusList.size + "][" + mPageCounts[pageCountIndex] + "]")
                    break
                }

                // 次頁処理 (最終IDを元に検索する)
                val lastStatusId = fetchedLastStatusId
                // The API's max_id bound is inclusive, so subtracting one keeps the oldest tweet
                // of this page from being fetched again.
                maxId = lastStatusId - 1
                pageCountIndex++
            }
        }
        // With the current counts the event reads not_found_in_4_times_300.
        if (!mFound) {
            fragment.firebaseAnalytics.selectItem(
                "/twitter/search_around_tweets/not_found_in_" + mPageCounts.size + "_times_" + sum(
                    mPageCounts
                ),
                fragment.requireContext()
            )
            // 最後のステータスを控えておく
            if (roughStatusList != null && roughStatusList.size >= 1) {
                // Statuses are appended newest to oldest, so the last element is the oldest one
                // fetched.
                mLastStatus = roughStatusList[roughStatusList.size - 1]
            }
        }
        return roughStatusList
    }

    /**
     * Closes the dialog, then exits quietly if the fragment is gone, its user changed, or this
     * task is no longer its current task.
     */
    override fun onPostExecuteWithContextFragment(result: Boolean?, context: Context, f: TimelineFragment) {
        myCloseProgressDialog()

        // debug
        val startTimeInMillis = System.currentTimeMillis()

        val tabKey = f.paneInfo.tabKey

        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) return
        if (!f.unsetCurrentTask(this)) return

        val activity = f.fennoRiaActivity

        // 画面が見えている場合のみ完了処理をする
        if (activity == null || !activity.mIsForeground) {
            logger.w("バックグラウンドなので終了する")
            return
        }

        // A true result covers both the found and the searched-but-not-found cases; mFound decides
        // between them.
        if (result != null && result) {
            // 検索成功

            // 見つからなかった場合はダイアログを表示してユーザに知らせる
            val action = if (!mFound) {
                showNotFoundDialog(context)
                mOnFailedLogic
            } else mOnSuccessLogic

            // When the target was not found, this callback runs after the not-found dialog has
            // been shown.
            action()
            logger.ddWithElapsedTime("UI Updated [$tabKey] elapsed[{elapsed}ms]", startTimeInMillis)
        } else {
            // 失敗

            if (showPrivateAccountTimelineWarningToast()) {
                logger.i("private のTLは見れなくて当然なので無視する")
            } else {
                // 一般的なエラーメッセージ
                showCommonTwitterErrorMessageToast()
            }
        }
    }

    /**
     * The message is formatted with the screen name and the total number of tweets searched, 300
     * with the current page counts.
     */
    @SuppressLint("StringFormatMatches")
    private fun showNotFoundDialog(context: Context) {
        val dlg = MyAlertDialog.Builder(context).apply {

            val sb = SpannableStringBuilder()
            sb.append(
                context.getString(
                    R.string.search_around_tweets_not_found_message,
                    mScreenName,
                    sum(mPageCounts)
                )
            )
            if (TkConfig.debugMode.value) {
                // The position is recorded before the line break, so the 0.8 size span covers
                // everything after the main message.
                val posBgnNotBold = sb.length
                sb.appendLine()
                val lastStatus = mLastStatus
                if (lastStatus != null) {
                    sb.append("last:  \t")
                        .append(TPDateTimeUtil.formatDateText(context, lastStatus.createdAt)).appendLine()
                }
                sb.append("target:\t").append(
                    TPDateTimeUtil.formatDateText(context, mSearchTargetStatusCreatedAt)
                ).appendLine()

                // 次以降は不要部分として小さくする
                sb.setRelativeSizeSpan(0.8f, posBgnNotBold)
            }


            setMessage(sb)

            setPositiveButton(R.string.common_ok) { dialog, _ ->
                dialog.dismiss()
            }
        }

        dlg.show()
    }

    /**
     * With the current counts, 20 + 50 + 100 + 130 = 300.
     */
    private fun sum(intArray: IntArray): Int {
        return intArray.sum()
    }

    /**
     * The dialog shows a determinate 0–100 bar and can be cancelled by the user.
     */
    override fun onPreExecute() {
        super.onPreExecute()
        //------------------------------------------------------------------------------------------
        // 進捗ダイアログを表示する
        //------------------------------------------------------------------------------------------
        mDialog = ProgressDialog(mContextRef.get()).apply {

            setMessage("Searching for @" + mScreenName + " tweets...")

            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            max = 100
            isIndeterminate = false
            isCancelable = true
            setOnCancelListener {
                logger.dd("canceled")
                // The isCancelled checks in doInBackgroundWithInstanceFragment see this and return
                // null at the next stage boundary.
                cancel(true)

                // This cleanup runs here because the normal completion path is not reached after a
                // cancel: it frees the fragment's current-task slot, stops the refresh spinner and
                // signals the toolbar loading state.
                val fragment = mFragmentRef.get()
                if (fragment != null) {
                    // 後続処理
                    fragment.unsetCurrentTask(this@SearchAroundTweetsTask)
                    fragment.setSwipeRefreshLayoutRefreshing(false)

                    fragment.mainActivityViewModel.bottomToolbarLoadingStateUpdated.call()

                    val context = mContextRef.get()
                    if (context != null) {
                        Toast.makeText(
                            context,
                            "Cancelled",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
        // mDialog is assigned just above, so the non-null assertion holds.
        mDialog!!.show()
    }

    /**
     * Expects (total, current) pairs and converts them to a percentage, e.g. (5, 3) gives 60 and
     * (100, 100) gives 100; a null entry returns early and skips the super call as well.
     */
    override fun onProgressUpdate(vararg values: Int?) {
        if (values.size >= 2) {
            val total = values[0] ?: return
            val nowPage = values[1] ?: return

            if (mDialog != null) {
                mDialog!!.max = 100
                mDialog!!.progress = (100.0 * nowPage / total).toInt()
            }
        }

        super.onProgressUpdate(*values)
    }
}
