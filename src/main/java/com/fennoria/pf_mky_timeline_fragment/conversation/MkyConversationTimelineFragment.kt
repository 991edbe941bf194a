/*
 * Shows a Misskey conversation pane built around one target note named by the pane parameters. On
 * initial load, a missing cached note, or one without its user, triggers the clear-and-fetch path.
 * Otherwise the cached note is appended, its reply chain is walked back through the previous-reply
 * presenter, and the conversation search may start. mFetchPreviousReplyJob is shared state that
 * blocks overlapping fetches: it is set on launch and cleared only by the job that owns it.
 * Pull-to-refresh repeats the clear-and-fetch path.
 */
package com.fennoria.pf_mky_timeline_fragment.conversation

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.domain.PaneType
import com.fennoria.pf_mky_timeline_fragment.MkyTimelineFragment
import com.fennoria.pf_mky_timeline_fragment.conversation.presenter.MkyPreviousReplyPresenter
import com.fennoria.pf_mky_timeline_fragment.conversation.repository.OneNoteMisskeyDataStore
import com.fennoria.pf_mky_timeline_fragment.conversation.usecase.MkyConversationLoader
import com.fennoria.pf_mst_timeline_fragment.R
import com.fennoria.pf_timeline_fragment_impl.util.ConversationUtil
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MkyConversationTimelineFragment : MkyTimelineFragment() {

    private var mFetchPreviousReplyJob: Job? = null

    private val mTargetNoteId: String by lazy {
        // The pane must carry a statusId, or the first access throws.
        paneInfo.param.statusId!!
    }

    private val conversationSearchMode: Boolean by lazy {
        paneInfo.param.autoSearchReplyTweets
    }

    internal val showConversationFromBottom by lazy {
        TPConfig.showConversationFromBottom.value
    }

    private val mPreviousReplyPresenter: MkyPreviousReplyPresenter by lazy {
        MkyPreviousReplyPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)

        // 128dp以上引っ張ると更新
        mSwipeRefreshLayout?.setDistanceToTriggerSync(TkUtil.dipToPixel(activity, 128))

        return rootView
    }

    override fun startInitialDBLoader() {
        logger.dd("start")
        viewModel.launchMisskeyServerEmojisAndSizesLoaderIfNeed()
        val targetNoteId = mTargetNoteId
        logger.dd("[$targetNoteId]")
        val note = DBCache.sMkyNoteCache.d(targetNoteId)
        // A note without its user counts as absent and forces the full reload.
        if (note?.user == null) {
            logger.dd("no note")
            // ツイートが無い場合は削除してから取得
            doReloadConversation(activity)
        } else {
            viewModel.statusListOperator.appendMkyNote(viewModel.statusListSize, note)

            // アイテムを一つ取得したので、会話をさかのぼって全部取得する(表示はしない、ツイート詳細開いた時に表示)
            val inReplyToId = note.replyId
            logger.dd("inReplyToId[$inReplyToId]")
            // Only a reply needs its earlier chain, so the presenter gets both the parent id and
            // this note's id.
            if (inReplyToId != null) {
                lifecycleScope.d {
                    mPreviousReplyPresenter.loadPreviousReplyNoteOrFetchPagers(inReplyToId, note.id)
                }
            }

            // 会話検索
            if (conversationSearchMode) {
                startConversationLoader()
            }
            viewModel.statusListOperator.addDummySpacer(mainActivityViewModel.dummySpacerRatio)
        }

        // The base loader runs in both branches, after the list has been prepared here.
        super.startInitialDBLoader()
    }

    private fun doReloadConversation(context: Context?) {
        logger.dd(" 削除して取得開始")

        // A fetch still in flight blocks the reload: a toast is shown and the list stays
        // untouched.
        if (mFetchPreviousReplyJob != null) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        // リストのツイートを削除
        val noteIdList = viewModel.mStatusList.filter {
            // Only MKY_NOTE rows carry note ids; filterNotNull then drops rows whose note is null.
            it.type == ListData.Type.MKY_NOTE
        }.map {
            (it as MkyNoteListData).note?.id
        }.filterNotNull()
        noteIdList.forEach {
            DBCache.sMkyNoteCache.g(it)
        }

        // 表示をクリア
        viewModel.statusListOperator.clear()
        viewModel.notifyListDataChanged()

        // 取得
        startToLoadOneNote(mTargetNoteId, true)
    }

    /** 会話拡張リストを取得 */
    private fun startConversationLoader() {
        launch {
            MkyConversationLoader(this@MkyConversationTimelineFragment, mTargetNoteId).startAsync()
        }

        // This is set as soon as the loader coroutine is launched, not when it finishes.
        pagerFragmentViewModel.setCurrentJobRunning()
    }

    private fun startToLoadOneNote(noteId: String, reload: Boolean) {
        // This is the same guard as the reload path, but here a duplicate request is only logged.
        if (mFetchPreviousReplyJob != null) {
            logger.ww("already running")
            return
        }
        // The stored Job is compared with the running coroutine below to detect a replacement.
        mFetchPreviousReplyJob = launch(coroutineContext) {
            val result = mainActivityViewModel.topProgressBarLoading {
                OneNoteMisskeyDataStore(this@MkyConversationTimelineFragment,noteId).fetchAsync()
            }
            val (note, exception) = result
            logger.dd("result[${note?.id}]")
            // 新しいジョブに置き換わっていれば結果は捨てる
            if (mFetchPreviousReplyJob != this) {
                return@launch
            }
            // Clearing this after the owner check is what lets the next reload or fetch start.
            mFetchPreviousReplyJob = null

            if (reload) {
                // Only reloads turn the swipe indicator off.
                setSwipeRefreshLayoutRefreshing(false)
            }

            // 最後に追加
            mPreviousReplyPresenter.reflectNoteToList(note)
            ConversationUtil.dumpStatusList("取得データ配置、ダミースペーサー、ページャ追加後", this@MkyConversationTimelineFragment)

            if (note == null) {
                mPreviousReplyPresenter.showErrorMessage(false, exception)
                return@launch
            }

            // 会話検索
            if (reload) {
                // Search starts here only on reload, because the cached-note path starts it
                // itself.
                if (conversationSearchMode) {
                    startConversationLoader()
                }
            }
        }
    }

    override fun onRecyclerViewItemClickLogic(data: ListData, view: View, position: Int) {
        when (data.type) {
            // Taps on the one-status loader row are ignored for every pane type.
            ListData.Type.ONE_STATUS_LOADER -> {
                // 何もしない
                when (paneType) {
                    else -> {}
                }
            }
            else -> {
                super.onRecyclerViewItemClickLogic(data, view, position)
            }
        }
    }

    override fun onRefresh() {
        logger.dd("**", "")

        val context = activity ?: return

        when (paneType) {
            // Only the conversation pane reloads; other pane types ignore the pull.
            PaneType.MKY_CONVERSATION -> doReloadConversation(context)
            else -> {}
        }
    }
}
