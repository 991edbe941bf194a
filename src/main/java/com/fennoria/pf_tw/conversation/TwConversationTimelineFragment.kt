/*
 * A conversation pane that shows a target tweet and then loads the surrounding tweets through
 * TweetDetailDataStore. startInitialDBLoader places the target tweet from the memory cache and
 * starts a fetch. If the tweet is not cached, it clears the list and refetches instead.
 * Pull-to-refresh and pager rows reuse the same fetch path, with pager rows passing their cursor.
 * mFetchTweetDetailJob is the shared state that keeps to one fetch at a time, and the presenter
 * turns each result into list rows.
 */
package com.fennoria.pf_tw.conversation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fennoria.core_tw.listdata.PagingListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.domain_tw.TwitterDBCache
import com.fennoria.pf_tw.conversation.presenter.TwConversationPresenter
import com.fennoria.pf_tw.conversation.repository.TweetDetailDataStore
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.pf_tw.util.TwConversationUtil
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import twitter4j.Status
import twitter4j.cursor

class TwConversationTimelineFragment : TwTimelineFragment() {

    /**
     * Read on first use from the pane parameters; the !! throws if the pane was opened without a
     * statusId.
     */
    private val mTargetStatusId: Long by lazy { paneInfo.param.statusId!!.toLong() }
    /**
     * Non-null while a fetch is running, and both entry points refuse new work while it is set;
     * only the job still stored here clears it.
     */
    private var mFetchTweetDetailJob: Job? = null
    private val mTwConversationPresenter: TwConversationPresenter by lazy { TwConversationPresenter(this) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // プルダウンリフレッシュの動作範囲を大きくする
        mSwipeRefreshLayout?.setDistanceToTriggerSync(TkUtil.dipToPixel(activity, 128))

        return view
    }

    /**
     * The when has only an empty else branch, so every row type goes straight to the base
     * handling.
     */
    override fun onRecyclerViewItemClickLogic(data: ListData, view: View, position: Int) {
        when (data.type) {
            else -> {
            }
        }

        super.onRecyclerViewItemClickLogic(data, view, position)
    }

    override fun onRecyclerViewItemLongClickLogic(data: ListData, view: View, position: Int): Boolean {
        // Pager rows consume the long-click by returning true after the message, so the view model
        // never sees them.
        if (data.type == ListData.Type.TW_PAGER) {
            pagerFragmentViewModel.showSnackbarOrToast("できないよう")
            return true
        }

        return twitterFragmentViewModel.onRecyclerViewItemLongClick(data, view, position, this)
    }

    override fun onRefresh() {
        logger.dd("**", "")

        when (paneType) {
            PaneType.TW_CONVERSATION -> {
                // 会話取得を再度試行する
                doReloadConversation()
            }
            else -> {
            }
        }
    }

    private fun doReloadConversation() {
        // データをクリアして読み込んでもらう
        logger.dd { " 削除して取得開始" }
        // Checked before clearing, so a fetch that is still running never has its list emptied
        // under it.
        if (mFetchTweetDetailJob != null) {
            pagerFragmentViewModel.showCurrentJobRunningToast()
            return
        }
        viewModel.statusListOperator.clear()
        viewModel.notifyListDataChanged()

        // start to load tweet details
        startToLoadTweetDetail(null)
    }

    override fun startInitialDBLoader() {
        val statusId = mTargetStatusId
        logger.dd { "[$statusId]" }

        // メモリーキャッシュから取得する
        val status = TwitterDBCache.sStatusCache.get(statusId)
        // A cached status without a user counts as a miss and takes the reload path.
        if (status?.user != null) {
            val data = appendTwStatus(viewModel.statusListSize, status)
            // リプライの場合はインデントする
            if (status.inReplyToStatusId != -1L) {
                data.indentLevel = 1
            }

            // start to load reply-tweets
            startToLoadTweetDetail(null)
        } else {
            // ステータスがないので、更新ボタン挙動へ
            logger.dd { "no status" }
            doReloadConversation()
        }

        // Runs after both branches, including after a reload that has already cleared the list.
        super.startInitialDBLoader()
    }

    private fun startToLoadTweetDetail(cursor: String?) {
        val jobInProgress = mFetchTweetDetailJob
        if (jobInProgress != null) {
            logger.ww("already running")
            return
        }

        mFetchTweetDetailJob = launch(coroutineContext) {
            // Captures this coroutine's own Job so that it can later tell whether it is still the
            // current fetch.
            val job = this.coroutineContext[Job]
            val result = mainActivityViewModel.topProgressBarLoading {
                TweetDetailDataStore(this@TwConversationTimelineFragment, mTargetStatusId, cursor).fetchAsync()
            }
            result.let { (dataList, errorMessage, nextCursor) ->
                logger.dd { "tweets[${dataList?.size}]" }
                // If the field now holds a different job, this result is dropped, and the field
                // and refresh spinner are left to that job.
                if (this@TwConversationTimelineFragment.mFetchTweetDetailJob !== job) {
                    // 別の job が動いているのでおわり
                    return@launch
                }
                mFetchTweetDetailJob = null
                setSwipeRefreshLayoutRefreshing(false)

                // Runs even when dataList is null, so the list is rebuilt before any error is
                // shown.
                mTwConversationPresenter.reflectStatusToList(dataList, mTargetStatusId, nextCursor)
                TwConversationUtil.dumpStatusList("取得データ配置、ダミースペーサー、ページャ追加後", this@TwConversationTimelineFragment)

                if (dataList == null) {
                    logger.ee("status is null")
                    // エラーメッセージを表示する
                    mTwConversationPresenter.showErrorMessage(false, errorMessage)
                    return@launch
                }
            }
        }
    }

    /**
     * Returns the inserted row so the caller can adjust it, such as setting the reply indent.
     */
    private fun appendTwStatus(insertPos: Int, status: Status): StatusListData {
        logger.dd { "[${status.id}]" }
        val data = StatusListData(status.id, status)
        viewModel.statusListOperator.add(insertPos, data)
        return data
    }

    override fun firePager(data: ListData, position: Int) {
        // Only a paging row that still carries a cursor can load more; it is marked loading after
        // the fetch is requested.
        if (data is PagingListData && data.paging.cursor != null) {
            startToLoadTweetDetail(data.paging.cursor)
            data.pagerLoading = true
            viewModel.notifyListDataChanged()
        } else {
            pagerFragmentViewModel.showSnackbarOrToast("できないよー")
        }
    }
}
