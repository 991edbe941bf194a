/*
 * Shows one Mastodon status and its conversation as a timeline pane built on MstTimelineFragment.
 * On first load the target status is taken from DBCache; on a miss, or when the cached status has
 * no account, the pane clears itself and fetches the status inside a tracked job. Once the status
 * is listed, a presenter loads the earlier posts it replies to, and in reply-search mode
 * MstConversationLoader also runs. Pull-to-refresh drops the listed statuses from the cache,
 * clears the list and fetches the target again. mFetchPreviousReplyJob is shared state: while it
 * is non-null, no other fetch starts.
 */
package com.fennoria.pf_fediverse.mst_conversation

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.domain.PaneType
import com.fennoria.pf_fediverse.mst_timeline.MstTimelineFragment
import com.fennoria.pf_fediverse.R
import com.fennoria.pf_fediverse.mst_conversation.presenter.MstPreviousReplyPresenter
import com.fennoria.pf_fediverse.mst_conversation.repository.OneStatusMastodonDataStore
import com.fennoria.pf_fediverse.mst_conversation.usecase.MstConversationLoader
import com.fennoria.pf_legacy_timeline.util.MMConversationUtil
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MstConversationTimelineFragment : MstTimelineFragment() {
    /**
     * Throws if the pane parameters carry no statusId; it is read once and then kept for the
     * fragment's life.
     */
    private val mTargetStatusId by lazy {
        paneInfo.param.statusId!!
    }
    private val conversationSearchMode by lazy { paneInfo.param.autoSearchReplyTweets }
    internal val showConversationFromBottom by lazy { TPConfig.showConversationFromBottom.value }
    /**
     * Non-null only while a single-status fetch is in flight; that job clears the field itself
     * when its fetch finishes.
     */
    private var mFetchPreviousReplyJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // A pull must travel 128 dp, converted to this device's pixels, before a refresh fires.
        mSwipeRefreshLayout?.setDistanceToTriggerSync(TkUtil.dipToPixel(activity, 128))

        return view
    }

    private val mPreviousReplyPresenter by lazy { MstPreviousReplyPresenter(this) }

    // クリックリスナ
    override fun onRecyclerViewItemClickLogic(data: ListData, view: View, position: Int) {
        when (data.type) {
            // Taps on loader rows are ignored; every other row type gets the base class handling.
            ListData.Type.ONE_STATUS_LOADER -> {
                // 何もしない
            }
            else -> {
                super.onRecyclerViewItemClickLogic(data, view, position)
            }
        }
    }

    override fun onRefresh() {
        logger.dd("**", "")

        val activity = activity ?: return

        // Only the MST_CONVERSATION pane type reloads; in any other pane the pull does nothing.
        if (paneType === PaneType.MST_CONVERSATION) {
            doReloadConversation(activity)
        }
    }

    private fun doReloadConversation(activity: Context?) {
        logger.dd(" 削除して取得開始")
        // A second reload is refused with a toast while a fetch runs, so jobs never stack.
        if (mFetchPreviousReplyJob != null) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        // このタイムラインのステータスをキャッシュからすべて削除する
        val dataList = viewModel.mStatusList.filter {
            it.type == ListData.Type.MST_STATUS
        }
        val statusIds = dataList.mapNotNull { (it as MstStatusListData).status?.id }
        statusIds.forEach {
            DBCache.sMstStatusCache.remove(it)
        }

        viewModel.statusListOperator.clear()
        viewModel.notifyListDataChanged()

        // 再取得
        startToLoadOneStatus(mTargetStatusId, true)
    }

    override fun startInitialDBLoader() {
        val targetStatusId = mTargetStatusId
        logger.dd("[$targetStatusId]")
        val status = DBCache.sMstStatusCache.get(targetStatusId)
        // A cached status without an account counts as a miss and triggers the same
        // clear-and-fetch path as pull-to-refresh.
        if (status == null || status.account == null) {
            logger.dd("no status")
            doReloadConversation(activity)
        } else {
            // タイムラインに反映
            viewModel.statusListOperator.appendMstStatus(viewModel.statusListSize, status)

            val inReplyToId = status.inReplyToId
            logger.dd("inReplyToId[$inReplyToId]")
            // Only a reply has earlier posts; the presenter gets the parent id along with this
            // status's id.
            if (inReplyToId != null) {
                lifecycleScope.launch {
                    mPreviousReplyPresenter.loadPreviousReplyStatusOrFetchPagers(inReplyToId, status.id)
                }
            }

            if (conversationSearchMode) {
                startConversationLoader()
            }
            viewModel.statusListOperator.addDummySpacer(mainActivityViewModel.dummySpacerRatio)
        }

        super.startInitialDBLoader()
    }

    private fun startConversationLoader() {
        launch {
            val loader = MstConversationLoader(this@MstConversationTimelineFragment, mTargetStatusId)
            // The loader runs in this fragment's scope, and the job-running flag is set right away
            // instead of after the loader finishes.
            loader.startAsync()
        }

        // UI: ジョブ実行中に設定
        pagerFragmentViewModel.setCurrentJobRunning()
    }

    private fun startToLoadOneStatus(statusId: String, reload: Boolean) {
        if (mFetchPreviousReplyJob != null) {
            logger.ww("already running")
            return
        }
        mFetchPreviousReplyJob = launch(coroutineContext) {

            // ステータスを1件取得
            val (status, exception) = mainActivityViewModel.topProgressBarLoading {
                val data = OneStatusMastodonDataStore(this@MstConversationTimelineFragment, statusId)
                data.fetchAsync()
            }
            logger.dd("result[${status?.id}]")

            // Inside launch, this is the coroutine, which is also its Job, so this check tells
            // whether the field still refers to this run.
            if (mFetchPreviousReplyJob != this) {
                // 別のジョブに置き換えられていたらあきらめる
                return@launch
            }
            // Cleared before the result is handled, so a later refresh can start even when this
            // fetch failed.
            mFetchPreviousReplyJob = null
            if (reload) {
                setSwipeRefreshLayoutRefreshing(false)
            }

            // The result is placed first even when null, and the error message follows only in
            // that case.
            mPreviousReplyPresenter.reflectStatusToList(status)
            MMConversationUtil.dumpStatusList("取得データ配置、ダミースペーサー、ページャ追加後", this@MstConversationTimelineFragment)
            if (status == null) {
                mPreviousReplyPresenter.showErrorMessage(false, exception)
                return@launch
            }

            // On a cache hit, startInitialDBLoader starts the search, so only a reload starts it
            // here.
            if (reload && conversationSearchMode) {
                startConversationLoader()
            }
        }
    }
}
