/*
 * Shows a reply conversation: starting from the pane's STATUS_ID it appends the root status, then
 * walks inReplyToStatusId through DBCache, adding each cached parent. When a parent is not cached,
 * a OneStatusLoaderListData item is appended and, up to five times in a row, OneStatusLoadTask is
 * started for it automatically; a click on the loader restarts that count. Replies newer than the
 * root are found separately by FutureReplySearchTask, and a refresh clears the cached statuses and
 * the list before loading again from the root. mStatusList and mLoadedIdSet are changed together
 * and the adapter is notified after each change.
 */
package com.fennoria.timeline_fragment.conversation

import android.content.Context
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.OneStatusLoaderListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.domain.PaneType
import com.fennoria.timeline_fragment.R
import com.fennoria.timeline_fragment.conversation.usecase.FutureReplySearchTask
import com.fennoria.timeline_fragment.conversation.usecase.OneStatusLoadTask
import com.fennoria.timeline_fragment.timeline.TimelineFragment
import com.fennoria.timeline_fragment.usecase.LookupTweetForMultiImageTask
import com.fennoria.pf_timeline_fragment_api.ConversationTimelineFragmentInterface

import java.util.ArrayList

import jp.quasatro.util.MyLog

import twitter4j.Status

// 会話フラグメント用の表示ロジック
class ConversationTimelineFragment : TimelineFragment(), ConversationTimelineFragmentInterface {
    /**
     * Number of loaders started automatically in the current chain; it is reset on refresh,
     * initial load and loader click. Because the check is count < 5, counts 0 through 4 allow a
     * load, giving at most five automatic loads in a row.
     */
    var mConversationAutoLoadCount: Int = 0
    /**
     * While non-null, startFutureReplySearchTask will not start another search; reloadFutureReply
     * clears it to force a new one.
     */
    var mFutureReplySearchTask: FutureReplySearchTask? = null

    /**
     * Runs on mHandler. If another job is running it only shows a toast and clears nothing;
     * otherwise it drops each loaded status from DBCache so the chain walk cannot reuse old
     * copies, empties the list and id set, and starts loading from STATUS_ID.
     */
    private fun doLoadConversation(context: Context?) {
        MyLog.dd(" 削除して取得開始")

        mHandler.post {
            if (isCurrentJobRunning()) {
                Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                return@post
            }

            // キャッシュを削除
            for (listData in mStatusList) {
                if (listData.type == ListData.Type.STATUS) {
                    val status = (listData as StatusListData).status
                    if (status != null) {
                        DBCache.sStatusCache.remove(status.id)
                    }
                }
            }

            // 全消去して最初から読み込み
            mStatusList.clear()
            mLoadedIdSet.clear()
            mAdapter?.notifyDataSetChanged()

            // 会話表示時は ONE_STATUS_LOADER が連続して実行されるのでリセットする
            mConversationAutoLoadCount = 0

            // 先頭のパラメータを取得
            val statusId = mPaneInfo.getParam("STATUS_ID") ?: return@post

            // バックグラウンドロード開始
            val task = OneStatusLoadTask(this@ConversationTimelineFragment, statusId.toLong())
            task.parallelExecute()
            setCurrentTask(task)
        }
    }

    /**
     * Walks the chain from the given id: each cached status is appended and its parent id
     * followed. The walk stops at an id of zero or less, at the first uncached id, where a loader
     * item is appended, or after 100 statuses. Example: A replies to B, B is cached, C is not: A
     * and B are appended, then loader(C), then the spacer.
     */
    fun appendConversationStatusOrPager(firstReplyTweetId: Long) {
        MyLog.dd("[$firstReplyTweetId]")

        // 最後の DummySpacer を削除して末尾に追加する
        removeLastDummySpacer()

        var needLoadPager = false
        var replyTweetId = firstReplyTweetId

        for (i in 0..99) {
            if (replyTweetId <= 0) {
                break
            }

            // キャッシュから
            val status = DBCache.sStatusCache.get(replyTweetId)
            if (status != null) {
                appendStatusToList(status)
                // 次のツイートIDを用意(あれば再度キャッシュの検索を行う)
                replyTweetId = status.inReplyToStatusId
            } else {
                // キャッシュになければローダを末尾に追加して終了
                mStatusList.add(OneStatusLoaderListData(replyTweetId))
                // The loader is started after the adapter refresh below, not inside the loop.
                needLoadPager = true    // ループを抜けて表示後にローダを起動する
                break
            }
        }

        // 最後に DummySpacer を追加する
        addDummySpacer()

        // 表示を更新
        mAdapter?.notifyDataSetChanged()

        // ツイート取得
        MyLog.dd("会話自動ロードカウント[$mConversationAutoLoadCount]")
        if (needLoadPager && mConversationAutoLoadCount < 5) {
            // Runs 100 ms later, after the list update has been posted, and counts toward the
            // five-load cap.
            mHandler.postDelayed(
                {
                    // 会話表示時は ONE_STATUS_LOADER が連続して実行される
                    mConversationAutoLoadCount++

                    // ローダを起動する(２番目の末尾から)
                    val listSize = mStatusList.size
                    // The spacer added after the loop sits last, so the loader just appended is
                    // second from the end; the type check guards against the list having changed
                    // during the delay.
                    if (listSize >= 2) {
                        val listData = mStatusList[listSize - 2]
                        if (listData is OneStatusLoaderListData) {
                            startOneStatusLoadTask(listData)
                        }
                    }
                },
                100
            )
        }
    }

    /**
     * List and id set are updated together so that removeExistingFutureTweets and refresh keep
     * them consistent.
     */
    fun appendStatusToList(status: Status) {
        MyLog.dd("[" + status.id + "]")
        mStatusList.add(StatusListData(status.id, status))
        mLoadedIdSet.add(status.id)
    }

    override fun onListItemClickLogic(listData: ListData, view: View, position: Int) {

        when (listData.type) {
            ListData.Type.ONE_STATUS_LOADER -> {
                // 本文クリック時にローダ起動

                // 会話画面の場合
                if (mPaneInfo.type === PaneType.CONVERSATION) {

                    // 会話表示時は ONE_STATUS_LOADER が連続して実行されるのでリセットする
                    mConversationAutoLoadCount = 0

                    startOneStatusLoadTask(listData as OneStatusLoaderListData)
                }
            }
            else -> super.onListItemClickLogic(listData, view, position)
        }
    }

    override fun onRefresh() {
        MyLog.dd("**", "[$mPaneTitle]")
        val context = activity ?: return

        // Only CONVERSATION panes reload; other pane types ignore the refresh.
        when (mPaneInfo.type) {
            PaneType.CONVERSATION -> doLoadConversation(context)
            else -> {
            }
        }

    }

    /**
     * Ignores null or non-loader items and, while another job runs, only shows a toast.
     * pagerLoading is set after the task starts so the adapter draws the loader as loading.
     */
    private fun startOneStatusLoadTask(listData: OneStatusLoaderListData?) {
        if (listData == null || listData.type !== ListData.Type.ONE_STATUS_LOADER) {
            return
        }

        if (isCurrentJobRunning()) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        // ロード開始
        val task = OneStatusLoadTask(this@ConversationTimelineFragment, listData.inReplyToStatusId)
        task.parallelExecute()
        setCurrentTask(task)

        // リストを更新して Pager を "loading" 状態にする
        listData.pagerLoading = true
        mAdapter?.notifyDataSetChanged()
    }

    override fun reloadFutureReply() {
        val statusId: Long
        val statusIdString = mPaneInfo.getParam("STATUS_ID")
        if (statusIdString != null) {
            statusId = java.lang.Long.parseLong(statusIdString)
        } else {
            MyLog.ee("no status id(null)")
            return
        }

        // Clearing the reference lets startFutureReplySearchTask start a new search instead of
        // returning early.
        if (mFutureReplySearchTask != null) {
            MyLog.ww("already running")

            // forceReset
            mFutureReplySearchTask = null
        }

        // 自分を基準に未来のツイートを削除する
        removeExistingFutureTweets(statusId)

        // 返信ツイート取得開始
        startFutureReplySearchTask()
    }

    /**
     * Removes every item whose id is greater than statusId and keeps the rest in order. The index
     * advances only when nothing is removed, because removeAt shifts the next item into i.
     * Example: ids [10, 12, 8] with statusId 10: 10 is kept, 12 is removed, then 8 is checked at
     * the same index and kept.
     */
    private fun removeExistingFutureTweets(statusId: Long) {
        // 自分を基準に未来のツイートを削除する
        var i = 0
        while (i < mStatusList.size) {
            val listData = mStatusList[i]
            val listDataId = listData.id
            if (listDataId > statusId) {
                // 未来のツイート: 表示リストから削除
                mLoadedIdSet.remove(listDataId)
                mStatusList.removeAt(i)
            } else {
                i++
            }
        }

        mAdapter?.notifyDataSetChanged()
    }

    /**
     * A STATUS_ID that is not a number makes parseLong throw NumberFormatException.
     */
    fun startFutureReplySearchTask() {
        // 「未来の返信ツイート」を検索
        val statusIdString = mPaneInfo.getParam("STATUS_ID")
        if (statusIdString != null) {
            val statusId = java.lang.Long.parseLong(statusIdString)
            if (mFutureReplySearchTask != null) {
                MyLog.ww("already running")
                return
            }
            // 返信ツイートを取得
            val task = FutureReplySearchTask(this@ConversationTimelineFragment, statusId)
            task.parallelExecute()
            mFutureReplySearchTask = task
        } else {
            MyLog.ee("no status id(null)")
        }
    }

    // DBロード
    override fun startInitialDBLoadTask() {
        // Status IDからツイートを１つ取得
        val statusIdString = mPaneInfo.getParam("STATUS_ID")
        MyLog.dd("[$statusIdString]")

        val status = if (statusIdString != null) {
            DBCache.sStatusCache[statusIdString.toLong()]
        } else null

        // 返信元ツイートを再帰的に検索して取得
        if (status != null && status.user != null) {
            // 会話表示時は ONE_STATUS_LOADER が連続して実行されるのでリセットする
            mConversationAutoLoadCount = 0

            // リプライ会話
            appendStatusToList(status)
            appendConversationStatusOrPager(status.inReplyToStatusId)

            // 「未来の返信ツイート」を検索
            if (mPaneInfo.getParam("AUTO_SEARCH_REPLY_TWEETS") != null) {
                startFutureReplySearchTask()
            }
        } else {
            // ツイートからでなく最初から取得開始
            MyLog.dd("no status")

            // 会話表示処理を行う
            doLoadConversation(activity)
        }

        super.startInitialDBLoadTask()

        // 画像ツイートの場合、保護ツイートかどうかも非同期で合わせて取得する
        if (status != null) {
            val statusIdListToLookup = ArrayList<Long>()

            // The media count is read from the retweeted original, but the id queued for lookup is
            // that of the outer status.
            val tweet = if (status.isRetweet) status.retweetedStatus else status
            // Only a tweet with exactly one media entity qualifies, so the list holds at most one
            // id and the lookup task runs only in that case.
            if (tweet.mediaEntities.size == 1) {
                statusIdListToLookup.add(status.id)
            }

            if (statusIdListToLookup.size >= 1) {
                LookupTweetForMultiImageTask(this, statusIdListToLookup).parallelExecute()
            }
        }
    }


}
