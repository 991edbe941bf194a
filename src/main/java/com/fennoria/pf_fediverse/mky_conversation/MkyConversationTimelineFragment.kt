/*
 * Shows a Misskey conversation pane on top of the timeline fragment, centred on the note named by
 * the pane's statusId. On first load the note is taken from the shared note cache if it has a
 * user; otherwise the list is cleared and the note is fetched. Pull-to-refresh takes the
 * clear-and-fetch path. mFetchPreviousReplyJob lets only one note fetch run at a time and is
 * cleared by that fetch when it finishes. Once the note is in the list, earlier replies are walked
 * back through the presenter, and the conversation loader runs when the pane's auto-search mode is
 * on.
 */
package com.fennoria.pf_fediverse.mky_conversation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.pf_fediverse.appendMkyNote
import com.fennoria.pf_fediverse.mky_conversation.presenter.MkyPreviousReplyPresenter
import com.fennoria.pf_fediverse.mky_conversation.repository.OneNoteMisskeyDataStore
import com.fennoria.pf_fediverse.mky_conversation.usecase.MkyConversationLoader
import com.fennoria.pf_fediverse.mky_timeline.MkyTimelineFragment
import com.fennoria.pf_legacy_timeline.util.MMConversationUtil
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MkyConversationTimelineFragment:MkyTimelineFragment() {

    // ステータスID
    private val mTargetNoteId: String by lazy {
        // The !! throws on first access if the pane was opened without a statusId.
        paneInfo.param.statusId!!
    }

    // モード
    private val conversationSearchMode: Boolean by lazy {
        paneInfo.param.autoSearchReplyTweets
    }

    internal val showConversationFromBottom: Boolean by lazy {
        // Because of lazy, the setting is read once and stays fixed for this fragment instance.
        TPConfig.showConversationFromBottom.value
    }

    private val mPreviousReplyPresenter: MkyPreviousReplyPresenter by lazy {
        MkyPreviousReplyPresenter(this)
    }

    private fun doReloadConversation() {
        logger.dd { " 削除して取得開始" }
        // While a fetch is pending, the list is left untouched and only a toast is shown.
        if (mFetchPreviousReplyJob != null) {
            pagerFragmentViewModel.showCurrentJobRunningToast()
            return
        }

        // タイムラインの Note をキャッシュからクリア
        val removedIdList = viewModel.mStatusList.filter { it.type == ListData.Type.MKY_NOTE }
            .mapNotNull { (it as MkyNoteListData).note?.id }
        removedIdList.forEach {
            FediverseDBCache.sMkyNoteCache.remove(it)
        }
        viewModel.statusListOperator.clear()
        viewModel.notifyListDataChanged()

        startToLoadOneNote(mTargetNoteId, reload = true)
    }

    // 会話の解析開始
    private fun startConversationLoader() {
        launch {
            MkyConversationLoader(this@MkyConversationTimelineFragment, mTargetNoteId).startAsync()
        }
        // The loader's coroutine is not stored in mFetchPreviousReplyJob, so it does not block a
        // later reload.
        pagerFragmentViewModel.setCurrentJobRunning()
    }

    private var mFetchPreviousReplyJob: Job? = null

    private fun startToLoadOneNote(targetNoteId: String, reload: Boolean) {
        if (mFetchPreviousReplyJob != null) {
            logger.ww("already running")
            return
        }

        // The job is stored before any result arrives, so a second call made before completion
        // returns at the guard above.
        mFetchPreviousReplyJob = launch(coroutineContext) {
            val (targetNote, e) = mainActivityViewModel.topProgressBarLoading {
                OneNoteMisskeyDataStore(this@MkyConversationTimelineFragment, targetNoteId).fetchAsync()
            }
            logger.dd { "result[" + targetNote?.id + "]" }

            // If the field no longer points at this coroutine's own job, the result is dropped
            // without touching the list.
            if (mFetchPreviousReplyJob != coroutineContext[Job]) {
                return@launch
            }
            // The field is cleared before the list is updated, so the reload guard is lifted even
            // when the fetch fails.
            mFetchPreviousReplyJob = null

            if (reload) {
                setSwipeRefreshLayoutRefreshing(false)
            }

            // 起点となる Note を表示用リストに追加
            mPreviousReplyPresenter.reflectNoteToList(targetNote)
            MMConversationUtil.dumpStatusList("取得データ配置、ダミースペーサー、ページャ追加後", this@MkyConversationTimelineFragment)

            if (targetNote == null) {
                mPreviousReplyPresenter.showErrorMessage(false, e)
                return@launch
            }

            // 会話を取得する async
            if (reload && conversationSearchMode) {
                startConversationLoader()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // A pull of 128dp, converted to pixels, is needed to trigger a refresh.
        mSwipeRefreshLayout?.setDistanceToTriggerSync(
            TkUtil.dipToPixel(activity, 128)
        )

        viewModel.dbLoadState.setDone()

        return view
    }

    override fun onRecyclerViewItemClickLogic(listData: ListData, eventView: View, position: Int) {
        when (listData.type) {
            ListData.Type.ONE_STATUS_LOADER -> {
                // アイテムをClick時はそのまま何もしない
                //	取得はpullToRefreshで
            }
            else -> {
                // 親クラスの処理
                super.onRecyclerViewItemClickLogic(listData, eventView, position)
            }
        }

    }

    override fun onRefresh() {
        logger.dd("**", "")
        // Refresh reloads only for MKY_CONVERSATION panes; for any other pane type it does
        // nothing.
        val storePostKey = paneType == PaneType.MKY_CONVERSATION
        if (storePostKey) {
            // 会話モードの場合
            // アイテムをリフレッシュ時は取得し直し
            doReloadConversation()
        }
    }

    override fun startInitialDBLoader() {
        logger.dd { "start" }

        viewModel.launchMisskeyServerEmojisAndSizesLoaderIfNeed()

        // まずDBから
        val targetNoteId = mTargetNoteId
        logger.dd { "[$targetNoteId]" }

        val targetMkyNote = FediverseDBCache.sMkyNoteCache.get(targetNoteId)
        // A cached note without a user counts as missing and goes through a full reload.
        if (targetMkyNote == null || targetMkyNote.user == null) {
            logger.dd { "no note" }
            // DBに取得済みのノートが存在しないので取得し直す
            doReloadConversation()
        } else {
            // 取得済みなので一旦表示
            viewModel.statusListOperator.appendMkyNote(viewModel.statusListSize, targetMkyNote)

            // 前のリプライ先
            val inReplyToId = targetMkyNote.replyId
            logger.dd { "inReplyToId[$inReplyToId]" }

            // 前に遡る
            if (inReplyToId != null) {
                // Walking back through earlier replies runs in lifecycleScope and starts only when
                // the note has a replyId.
                lifecycleScope.launch {
                    mPreviousReplyPresenter.loadPreviousReplyNoteOrFetchPagers(
                        inReplyToId,
                        targetMkyNote.id,
                    )
                }
            }

            // 会話データ取得
            // 会話の解析
            if (conversationSearchMode) {
                startConversationLoader()
            }

            // ステータスビューのどれを区切り画像で切り離すかの調整
            viewModel.statusListOperator.addDummySpacer(mainActivityViewModel.dummySpacerRatio)
        }

        // 親クラスのローダーについでに実行させる
        super.startInitialDBLoader()
    }
}
