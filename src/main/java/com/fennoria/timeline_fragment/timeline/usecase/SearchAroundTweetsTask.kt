/*
 * Looks up whether one status of a user is already stored in the local tab table and, if not,
 * pages back through that user's Twitter timeline until the status turns up. It then stores
 * whatever was fetched and updates the UI. doInBackgroundWithInstanceFragment tries doSearchFromDB
 * first and falls back to doSearchFromUserTimelines, then saves the gathered statuses and dump
 * info with SaveStatusToDatabaseUseCase. mFound and mLastStatus are written during the background
 * work and read in onPostExecuteWithContextFragment, which runs mAfterLogic or shows a not-found
 * dialog. A horizontal progress dialog created in onPreExecute tracks each request and also serves
 * as the cancel control.
 */
package com.fennoria.timeline_fragment.timeline.usecase

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.widget.Toast

import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.core.util.NoRetweetsIdsManager
import com.fennoria.core.util.TPDateTimeUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.db_api.StatusDumpInfo
import com.fennoria.domain.TabKey
import com.fennoria.timeline_fragment.R
import com.fennoria.timeline_fragment.timeline.TimelineFragment

import java.util.ArrayList
import java.util.Date

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkConfig

import kotlinx.coroutines.runBlocking

import twitter4j.Paging
import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.TwitterException

/**
 * あの頃ツイート
 */
class SearchAroundTweetsTask(
        fragment: TimelineFragment,
        private val mUserId: Long,
        private val mScreenName: String,
        private val mSearchTargetStatusId: Long,
        private val mSearchTargetStatusCreatedAt: Date,
        private val mAfterLogic: Runnable
) : MyTwitterAsyncTaskWithInstanceFragment<String, Int, Boolean?, TimelineFragment>(fragment) {

    // 各回の取得件数
    private val mPageCounts = intArrayOf(20, 50, 100, 130)

    /**
     * Set by either search path; decides in onPostExecuteWithContextFragment whether mAfterLogic
     * runs or the not-found dialog is shown.
     */
    private var mFound = false
    /**
     * Set only when the timeline search fails: the last collected status, shown in the debug part
     * of the not-found dialog to tell how far back the search reached.
     */
    private var mLastStatus: twitter4j.Status? = null

    /**
     * Checks the tab table for the target id under the given key for the fragment's account and
     * records the answer in mFound, so a hit skips every API call.
     */
    private fun doSearchFromDB(fragment: TimelineFragment, key: TabKey): Boolean {
        // DBからの検索
        mFound = fragment.tabRepository.hasTabRecord(fragment.mTabAccountId, key, mSearchTargetStatusId)
        return mFound
    }

    /**
     * Fetches up to four pages with the sizes in mPageCounts, each older than the last, appending
     * status and user dump info to newDumpInfoList and collecting all statuses in one list.
     * Returns null when cancelled mid-loop; otherwise the collected list, which is empty but
     * non-null if the first page was empty.
     */
    private fun doSearchFromUserTimelines(twitter: Twitter, newDumpInfoList: ArrayList<StatusDumpInfo>, key: TabKey, fragment: TimelineFragment): ResponseList<twitter4j.Status>? {
        var searchCounts = 0
        // Paging cursor: the id of the last status of the previous page, or -1 before the first
        // request so no max id is sent.
        var sincedId = -1L
        var statusList: ResponseList<twitter4j.Status>? = null
        for (pageCount: Int in mPageCounts) {
            // Progress is reported in fifths: with four page sizes num is 5, so the first request
            // moves the bar from 20% (1/5) to 40% (2/5) and the fourth from 80% to 100%.
            searchCounts++
            publishProgress(mPageCounts.size + 1, searchCounts)

            val startTimeMillis = System.currentTimeMillis()

            val paging = Paging()
            paging.setCount(pageCount)
            if (sincedId > 0) {
                // Twitter's max_id is inclusive, so each later page starts just below the oldest
                // status of the previous one.
                paging.setMaxId(sincedId - 1)
            }
            val statuses = twitter.getUserTimeline(mUserId, paging)

            fragment.setLastTwitterRequestProfile("getUserTimeline", startTimeMillis)
            MyLog.ddWithElapsedTime("api call end [" + key + "][" + statuses.size + "] elapsed[{elapsed}ms]", startTimeMillis)

            // Kept on the fragment so the latest rate limit is available after the call; the catch
            // in doInBackgroundWithInstanceFragment does the same for failed calls.
            fragment.lastRateLimitStatus = statuses.rateLimitStatus
            if (TkConfig.debugMode) {
                Twitter4JUtil.dumpHttp2Info(twitter)
            }

            publishProgress(mPageCounts.size + 1, searchCounts + 1)

            if (isCancelled) {
                MyLog.dd("cancel detected(after search)[" + searchCounts + "/" + mPageCounts.size +  "]")
                return null
            }

            val loadedCount = statuses.size
            // Taken before the retweet filter below so the next page's max id follows the page as
            // returned, even if the filter removes its last status.
            val loadedLastId = if (loadedCount > 0) statuses[loadedCount - 1].id else -1L
            NoRetweetsIdsManager.removeRetweetsInNoRetweetsIds(statuses, fragment.tabAccountUserId)

            // ステータスとユーザーを抽出
            TwitterLoadUtil.gatherStatusDumpInfo(statuses, newDumpInfoList)

            // The first page's list becomes the accumulator and later pages are appended to it.
            if (statusList != null) {
                statusList.addAll(statuses)
            } else {
                statusList = statuses
            }
            MyLog.ddWithElapsedTime("dumpInfo gathered [" + key + "] elapsed[{elapsed}ms]", startTimeMillis)

            // 検索結果に対象IDが含まれるかをチェック
            for (status in statuses) {
                if (status.id == mSearchTargetStatusId) {
                    mFound = true
                    break
                }
            }

            if (mFound) {
                MyLog.dd("found")
                fragment.firebaseAnalytics.selectContent("/twitter/search_around_tweets/found_at_${searchCounts}_times")
                break
            } else {
                // A page shorter than requested, e.g. 37 statuses when 50 were asked for, ends the
                // loop without reaching the larger page sizes.
                MyLog.dd("not found[" + (searchCounts - 1) + "]")
                // 件数が少ないなら終わり
                if (loadedCount == 0 || loadedCount < pageCount) {
                    MyLog.dd("件数が少ないので終了[" + loadedCount + "][" + pageCount + "]")
                    break
                }

                // 次回検索のために最古IDを保持する
                sincedId = loadedLastId
            }
        }

        if (!mFound) {
            // The analytics path carries the number of page sizes and their total, 4 and
            // 20+50+100+130 = 300 here.
            fragment.firebaseAnalytics.selectContent("/twitter/search_around_tweets/not_found_in_${mPageCounts.size}_times_${mPageCounts.sum()}")
            if (statusList != null && statusList.size >= 1) {
                mLastStatus = statusList[statusList.size - 1]
            }
        }

        return statusList
    }

    @SuppressLint("StringFormatMatches")
    private fun showNotFoundDialog(context: Context) {
        val builder = MyAlertDialog.Builder(context)
        val msg = SpannableStringBuilder()
        // The message takes the screen name and the same 300-status total as its format arguments.
        msg.append(context.getString(R.string.search_around_tweets_not_found_message, mScreenName, mPageCounts.sum()))
        if (TkConfig.debugMode) {
            // Start of the debug block, so the span below shrinks only the appended last/target
            // dates to 80% size.
            val length = msg.length
            msg.append("\n")
            mLastStatus?.let { msg.append("last:  \t").append(TPDateTimeUtil.formatDateText(context, it.createdAt)).append("\n") }
            msg.append("target:\t").append(TPDateTimeUtil.formatDateText(context, mSearchTargetStatusCreatedAt)).append("\n")
            msg.setSpan(RelativeSizeSpan(.8f), length, msg.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        builder.setMessage(msg)
        builder.setPositiveButton(R.string.common_ok) { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    override fun onPreExecute() {
        super.onPreExecute()

        // Progress is shown as a percentage out of 100, filled by onProgressUpdate.
        mDialog = ProgressDialog(mContextRef.get())
        mDialog!!.setMessage("Searching for @$mScreenName tweets...")
        mDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        mDialog!!.max = 100
        mDialog!!.isIndeterminate = false
        mDialog!!.setCancelable(true)
        // Cancelling the dialog cancels the task and clears its UI state at once: it detaches the
        // task from the fragment, stops the swipe-refresh indicator, shows a toast and refreshes
        // the toolbars of a FennoRiaInterface context.
        mDialog!!.setOnCancelListener {
            MyLog.dd("canceled")
            cancel(true)

            // 実行中タスクの解除
            val fragmentImpl = mFragmentRef.get()
            if (fragmentImpl != null) {
                fragmentImpl.unsetCurrentTask(this)

                val fragment = mFragmentRef.get()
                fragment?.setSwipeRefreshLayoutRefreshing(false)
            }

            // メッセージ
            val context = mContextRef.get()
            if (context != null) {
                Toast.makeText(mContextRef.get(), "Cancelled", Toast.LENGTH_SHORT).show()
                if (context is FennoRiaInterface) {
                    context.myUpdateToolbars()
                }
            }
        }
        mDialog!!.show()
    }

    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: TimelineFragment, vararg params: String): Boolean? {
        if (TkConfig.debugMode) {
            Twitter4JUtil.dumpHttp2Info(twitter)
        }

        // 指定したツイートがDBになければAPIを叩く
        val key = TabKey.makeMytweetTabKey(mScreenName)
        // A hit in the local table returns true without any network call; mFound is then true, so
        // the post step runs mAfterLogic.
        if (doSearchFromDB(f, key)) {
            MyLog.dd("found in DB")
            publishProgress(100, 100)
            return true
        }

        // 中断チェック
        if (isCancelled) {
            MyLog.dd("cancel detected(after db load)")
            return null
        }

        try {
            val newDumpInfoList = ArrayList<StatusDumpInfo>()
            val statusList = doSearchFromUserTimelines(twitter, newDumpInfoList, key, f) // 検索

            // 中断チェック
            if (isCancelled) {
                MyLog.dd("cancel detected(after search)")
                return null
            }

            // A non-null but empty list still goes on to be saved.
            if (statusList == null) {
                return false
            }

            // プログレスバーの表示を100%に変更
            publishProgress(100, 100)

            // runBlocking runs the suspending save on this background thread, so the task does not
            // finish until the statuses are stored.
            return runBlocking {
                // DBに保存
                SaveStatusToDatabaseUseCase(
                        newDumpInfoList,
                        statusList,
                        key,
                        f.mTabAccountId,
                        f.userInfoRepository,
                        f.rawDataRepository,
                        f.tabRepository,
                ).execute(false)

                // 中断チェック
                if (isCancelled) {
                    MyLog.dd("cancel detected(after save db)")
                    // null marks a cancel, which the post step handles in its error branch.
                    return@runBlocking null
                }

                true
            }
        } catch (e: TwitterException) {
            // Records the rate limit from the failed call, then rethrows for the base class to
            // handle.
            f.lastRateLimitStatus = e.rateLimitStatus
            throw e
        }
    }

    override fun onProgressUpdate(vararg values: Int?) {
        if (values.size >= 2) {
            val num = values[0] ?: return
            val searchCounts = values[1] ?: return

            mDialog!!.max = 100 // 念の為ここでも設定しておく
            // Turns the pair into a percentage, e.g. values (5, 3) give 100*3/5 = 60.
            mDialog!!.progress = (100.0 * searchCounts.toDouble() / num.toDouble()).toInt()
        }
        super.onProgressUpdate(*values)
    }

    override fun onPostExecuteWithContextFragment(success: Boolean?, context: Context, f: TimelineFragment) {
        // プログレスダイアログを閉じる
        myCloseProgressDialog()

        val startTimeMillis = System.currentTimeMillis()
        val key = f.paneInfo.tabKey

        // Each of these guards drops the result silently: when this check fires, when
        // unsetCurrentTask returns false, or when the activity is missing or not in the
        // foreground.
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) return

        // 実行中タスクの解除
        if (!f.unsetCurrentTask(this)) {
            return
        }

        val activity = f.fennoRiaActivity
        if (activity == null || !activity.mIsForeground) {
            MyLog.w("バックグラウンドなので終了する")
            return
        }

        // Only true counts as success; false and null both fall to the error branch.
        if (success != null && success) {
            // ここからUI thread
            if (!mFound) {
                // 対象IDのツイートが見つからなかった
                showNotFoundDialog(context)
            } else {
                // UI更新
                mAfterLogic.run()
            }
            MyLog.ddWithElapsedTime("UI Updated [" + key + "] elapsed[{elapsed}ms]", startTimeMillis)
        } else {
            // 認証エラー等
            if (showPrivateAccountTimelineWarningToast()) {
                MyLog.i("private のTLは見れなくて当然なので無視する")
            } else {
                showCommonTwitterErrorMessageToast()
            }
        }
    }
}
