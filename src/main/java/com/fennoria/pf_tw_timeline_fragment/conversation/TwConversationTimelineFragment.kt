/*
 * Shows the conversation around one target status. It takes the target from DBCache when the
 * cached copy has a user, and otherwise clears the list and fetches it. It then follows the
 * in-reply-to chain backward through PreviousReplyPresenter. When the pane's auto-search flag is
 * set, it also looks for later replies through FutureReplyRepository and FutureReplyPresenter. Two
 * job fields allow only one backward load and one forward search at a time. Each coroutine clears
 * its own field only if that field still points to it, so a discarded job cannot overwrite newer
 * state.
 */
package com.fennoria.pf_tw_timeline_fragment.conversation

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.OneStatusLoaderListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.domain.PaneType
import com.fennoria.pf_timeline_fragment_api.ConversationTimelineFragmentInterface
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.util.ConversationUtil
import com.fennoria.pf_tw_timeline_fragment.TwTimelineFragment
import com.fennoria.pf_tw_timeline_fragment.conversation.presenter.FutureReplyPresenter
import com.fennoria.pf_tw_timeline_fragment.conversation.presenter.PreviousReplyPresenter
import com.fennoria.pf_tw_timeline_fragment.conversation.repository.FutureReplyRepository
import com.fennoria.pf_tw_timeline_fragment.conversation.repository.OneStatusTwitterDataStore
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class TwConversationTimelineFragment : TwTimelineFragment(), ConversationTimelineFragmentInterface {

    /**
     * Non-null while a backward load runs; taps on the loader row and refreshes are refused with a
     * toast, and startToLoadOneStatus returns early, until the coroutine clears it.
     */
    private var mFetchPreviousReplyJob: Job? = null
    /**
     * Non-null while a forward search runs; startSearchFutureReply returns early while it is set.
     */
    private var mSearchFutureReplyJob: Job? = null

    companion object {
        const val PREVIOUS_REPLY_AUTO_LOAD_COUNT = 5
    }

    /**
     * Read once on first access; a null statusId parameter throws here, and text that is not a
     * number throws NumberFormatException, so this value is never null when the -1L checks compare
     * against it.
     */
    private val mTargetStatusId by lazy { paneInfo.param.statusId!!.toLong() }
    /**
     * When true, both the cache path and a reload also start the forward reply search.
     */
    private val conversationSearchMode by lazy { paneInfo.param.autoSearchReplyTweets }
    /**
     * Read once per fragment instance, so a later change to the setting is not seen by this
     * instance.
     */
    internal val showConversationFromBottom by lazy { TPConfig.showConversationFromBottom.value }
    private val mFutureReplyPresenter by lazy { FutureReplyPresenter(this) }
    private val mPreviousReplyPresenter by lazy { PreviousReplyPresenter(this) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)

        // 引っ張って更新が発動するまでの距離を長めにする
        mSwipeRefreshLayout?.setDistanceToTriggerSync(TkUtil.dipToPixel(activity, 128))
        return rootView
    }

    /**
     * A tap on the loader row in a TW_CONVERSATION pane loads the status that row points to with
     * reload=false, so the swipe spinner is left alone and no forward search follows; every other
     * row type goes to the parent handler.
     */
    override fun onRecyclerViewItemClickLogic(data: ListData, view: View, position: Int) {
        when (data.type) {
            ListData.Type.ONE_STATUS_LOADER -> {
                if (paneType == PaneType.TW_CONVERSATION) {
                    if (mFetchPreviousReplyJob != null) {
                        Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                    } else {
                        val oneStatusLoaderListData = data as OneStatusLoaderListData
                        startToLoadOneStatus(oneStatusLoaderListData.inReplyToStatusId, false)
                        // The row is marked as loading and the list refreshed so the loader row
                        // can reflect the pending fetch.
                        oneStatusLoaderListData.pagerLoading = true

                        // データ変更の通知
                        viewModel.notifyListDataChanged()
                    }
                }
            }
            else -> super.onRecyclerViewItemClickLogic(data, view, position)
        }
    }

    /**
     * Only conversation panes react, and nothing happens when the fragment has no activity.
     */
    override fun onRefresh() {
        logger.dd("**", "")
        val activity = activity ?: return

        if (paneType == PaneType.TW_CONVERSATION) {
            doReloadConversation(activity)
        }
    }

    /**
     * While a backward load runs this only shows a toast. Otherwise it passes the id of each
     * displayed STATUS row to DBCache.sStatusCache.g, skipping rows whose status is null. It then
     * empties the list and restarts from the target with reload=true, which later stops the swipe
     * spinner and may start the forward search.
     */
    private fun doReloadConversation(context: Context?) {
        logger.dd(" 削除して取得開始")
        if (mFetchPreviousReplyJob != null) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
        } else {
            // 表示中のステータスをキャッシュから削除
            viewModel.mStatusList
                .filter { it.type == ListData.Type.STATUS }
                .mapNotNull { (it as StatusListData).status?.id }
                .forEach { DBCache.sStatusCache.g(it) }

            viewModel.statusListOperator.clear()

            // データ変更の通知
            viewModel.notifyListDataChanged()

            // 取得開始
            startToLoadOneStatus(mTargetStatusId, true)
        }
    }

    /**
     * The old job is not cancelled, only dropped. Its identity check then fails, so its replies
     * are ignored, and the null field lets a new search start at once.
     */
    override fun reloadFutureReply() {
        val statusId = mTargetStatusId
        if (statusId == -1L) {
            logger.ee("no status id(null)")
            return
        }

        // すでに実行中なら参照を破棄する
        if (mSearchFutureReplyJob != null) {
            logger.ww("already running, kill it")
            mSearchFutureReplyJob = null
        }

        // 描画済みの「未来のリプライ」を削除する
        mFutureReplyPresenter.removeExistingFutureTweets(statusId)

        // 検索開始
        startSearchFutureReply()
    }

    private fun startSearchFutureReply() {
        // ステータスIDのチェック
        if (mTargetStatusId == -1L) {
            logger.ee("no status id(null)")
            return
        }

        if (mSearchFutureReplyJob != null) {
            logger.ww("already running")
            return
        }
        // The identity check after the fetch drops results from a job that reloadFutureReply has
        // replaced. A null result still clears the field, so a later search can run.
        mSearchFutureReplyJob = launch(coroutineContext) {
            val replies = mainActivityViewModel.topProgressBarLoading {
                FutureReplyRepository(this@TwConversationTimelineFragment, mTargetStatusId).fetchAsync()
            }
            if (mSearchFutureReplyJob !== this@launch) return@launch
            mSearchFutureReplyJob = null
            if (replies == null) return@launch

            mFutureReplyPresenter.reflectToList(replies)
        }
    }

    /**
     * Single-flight: a second call while a load runs is ignored, including one from a refresh
     * whose toast check passed a moment earlier.
     */
    private fun startToLoadOneStatus(statusId: Long, reload: Boolean) {
        // すでに実行中なら無視する
        if (mFetchPreviousReplyJob != null) {
            logger.ww("already running")
            return
        }
        // 取得開始
        mFetchPreviousReplyJob = launch(coroutineContext) {
            val result = mainActivityViewModel.topProgressBarLoading {
                OneStatusTwitterDataStore(this@TwConversationTimelineFragment, statusId).fetchAsync()
            }
            val (status, canRetry, e) = result
            logger.dd("result[" + (status?.id ?: "null") + "]")
            // If another job now owns the field, this result is stale and the field is left to
            // that job.
            if (mFetchPreviousReplyJob !== this@launch) return@launch

            // finish
            mFetchPreviousReplyJob = null

            // スワイプリフレッシュレイアウト表示終了
            if (reload) setSwipeRefreshLayoutRefreshing(false)

            // 表示反映
            mPreviousReplyPresenter.reflectStatusToList(status)
            // The presenter receives the status even when it is null; the error message is shown
            // only afterwards.
            ConversationUtil.dumpStatusList("取得データ配置、ダミースペーサー、ページャ追加後", this@TwConversationTimelineFragment)
            if (status == null) {
                logger.ee("status is null")
                mPreviousReplyPresenter.showErrorMessage(canRetry, e)
                return@launch
            }

            // リロードの場合は、先頭をインデントレベル１にする
            if (reload && conversationSearchMode) {
                // Only a target that is itself a reply gets indent 1. For example, if status 100
                // replies to 90, the row found by id 100 is set to level 1; a thread root keeps
                // its level.
                if (status.inReplyToStatusId != -1L) {
                    // リプライ（別スレッド）
                    val listData = viewModel.statusListOperator.findListData(statusId.toString())
                    if (listData != null) listData.indentLevel = 1
                }
            }

            // 次のリプライを読み込み
            val prevReplyStatusId = status.inReplyToStatusId
            logger.dd("inReplyToStatusId[$prevReplyStatusId]")
            // -1L means there is no parent. Otherwise loading continues from the parent id, with
            // this status id passed as the child.
            if (prevReplyStatusId != -1L) {
                lifecycleScope.d {
                    mPreviousReplyPresenter.loadPreviousReplyStatusOrFetchPagers(prevReplyStatusId, status.id)
                }
            }

            // 未来のリプライを取得
            if (reload && conversationSearchMode) {
                // Reached only after a successful load, because a null status returned earlier.
                startSearchFutureReply()
            }
        }
    }

    /**
     * Uses the cached target when it has user data and builds the thread from it; otherwise it
     * falls back to the full reload.
     */
    override fun startInitialDBLoader() {
        val statusId = mTargetStatusId
        logger.dd("[$statusId]")

        // 取得結果ステータスを追加
        val status = DBCache.sStatusCache.d(statusId)
        // A cached status without a user counts as missing and goes to the fetch path.
        if (status != null && status.user != null) {
            // cache の詳細データあり
            val statusListData = viewModel.statusListOperator.appendTwStatus(viewModel.statusListSize, status)

            // ベースになる先頭のツイートだけはインデントレベル1にする
            if (status.inReplyToStatusId != -1L) {
                // リプライは１段階インデント
                statusListData.indentLevel = 1
            }

            // 次のリプライを読み込み
            val prevReplyStatusId = status.inReplyToStatusId
            logger.dd("inReplyToStatusId[$prevReplyStatusId]")
            if (prevReplyStatusId != -1L) {
                // RESUMED 状態になってから読み込む
                lifecycleScope.launch {
                    // repeatOnLifecycle runs the block each time the fragment reaches RESUMED and
                    // cancels it on leaving. Once the load completes, the outer coroutine is
                    // cancelled so later resumes do not start it again.
                    repeatOnLifecycle(Lifecycle.State.RESUMED) {
                        mPreviousReplyPresenter.loadPreviousReplyStatusOrFetchPagers(prevReplyStatusId, status.id)
                        this@launch.cancel()
                    }
                }
            }

            // 未来のリプライを検索
            if (conversationSearchMode) {
                startSearchFutureReply()
            }
        } else {
            logger.dd("no status")

            // キャッシュになければ取得する
            doReloadConversation(activity)
        }
        // Runs after either branch, even when the fetch has only been launched and has not yet
        // finished.
        super.startInitialDBLoader()
    }
}
