/*
 * Shows one direct-message conversation as a timeline pane: it extends TwTimelineFragment and
 * takes thread-load results through MessageThreadLoadUseCaseCallback. Swipe refresh and pager rows
 * hand their work to MessageFragmentUtil. Each non-null result that reaches
 * onPostExecuteThreadLoadTask starts MessageThreadDBLoader, which rereads the thread from the
 * database. Returning from the reply screen with RESULT_OK only sets mReloadDBAfterNextResume, and
 * the reload runs in the next doResumeLogic, after the base resume logic. Taps and long presses on
 * message rows open presenter menus, and the toolbar's new-message button starts a reply.
 */
package com.fennoria.pf_tw_message_timeline_fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.fennoria.core.FennoRiaInterface
import com.fennoria.db_api.listdata.DMEventThreadData
import com.fennoria.db_api.listdata.DMPagingListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.pf_tw_message_timeline_fragment.presenter.ShowDirectMessageClickMenuPresenter
import com.fennoria.pf_tw_message_timeline_fragment.presenter.ShowDirectMessageLongClickMenuPresenter
import com.fennoria.pf_tw_message_timeline_fragment.usecase.MessageThreadDBLoader
import com.fennoria.pf_tw_message_timeline_fragment.usecase.MessageThreadLoadUseCase
import com.fennoria.pf_tw_message_timeline_fragment.usecase.ReplyMessageUseCase
import com.fennoria.pf_tw_message_timeline_fragment.util.MessageFragmentUtil
import com.fennoria.pf_tw_timeline_fragment.TwTimelineFragment
import jp.quasatro.util.MyLog

class TwMessageThreadFragment :
    TwTimelineFragment(),
    MessageThreadLoadUseCaseCallback {
    /**
     * Set by the reply launcher's callback and cleared in doResumeLogic, so the database reload
     * waits until the fragment is resumed instead of running inside the result callback.
     */
    private var mReloadDBAfterNextResume = false

    /**
     * Registered in the property initializer because registerForActivityResult has to be called
     * before the fragment is created. The log line runs for every result, but only RESULT_OK
     * schedules a reload, so a cancelled reply leaves the list unchanged.
     */
    override val messageReplyLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        logger.dd("メッセージ投稿結果を反映させるためDBをリロードする")
        if (result.resultCode == Activity.RESULT_OK) {
            mReloadDBAfterNextResume = true
        }
    }

    /**
     * A null result starts no reload; tpi is not used here.
     */
    override suspend fun onPostExecuteThreadLoadTask(result: MessageThreadLoadUseCase.Result?, tpi: FennoRiaInterface) {
        // メッセージ読み込み処理
        if (result != null) {
            doStartInitialDBLoader()
        }
    }

    /**
     * Always reports false to the base class for this pane.
     */
    override fun doForceReload(): Boolean {
        return false
    }

    override fun doResumeLogic(reloadDBIfTimelineDataExists: Boolean) {
        super.doResumeLogic(reloadDBIfTimelineDataExists)
        // Runs after super, so the base resume logic has finished first. The flag is cleared even
        // when doStartInitialDBLoader returns early because a load is already running, so one
        // RESULT_OK gives at most one reload attempt.
        if (mReloadDBAfterNextResume) {
            doStartInitialDBLoader()
            mReloadDBAfterNextResume = false
        }
    }

    /**
     * The running-or-preparing guard keeps two database loads from overlapping; a second call
     * while one is active is simply dropped.
     */
    override fun doStartInitialDBLoader() {
        // すでに実行中なら終了
        if (viewModel.dbLoadState.isRunningOrPreparing()) {
            return
        }

        // DB読み込みタスククラスを切り替える
        MessageThreadDBLoader(this, paneInfo).startAsync()
    }

    /**
     * Only DM_PAGER rows page further, and castAs turns them into DMPagingListData for
     * MessageFragmentUtil; every other row type is ignored.
     */
    override fun firePager(data: ListData, firePosition: Int) {
        MyLog.dd("** ページャ発動, id[" + data.id + "]")
        when (data.type) {
            ListData.Type.DM_PAGER -> {
                val messageFragmentUtil = MessageFragmentUtil(this)
                messageFragmentUtil.startPager(data.castAs(DMPagingListData::class.java), firePosition, this)
            }
            else -> {
            }
        }
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return when (buttonFunction) {
            BottomToolbarFunction.NEW_TWEET -> {
                // 起点 (2) DMスレッド：新規メッセージボタンをタップ
                ReplyMessageUseCase(this).replyMessage()
                // Returning true marks the button as handled; all other buttons fall through to
                // the base class.
                true
            }
            else -> super.onClickBottomToolbarButton(buttonFunction)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only delegates to the base class; no view setup happens here.
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onRecyclerViewItemClickLogic(data: ListData, itemView: View, position: Int) {
        when (data.type) {
            ListData.Type.DM_EVENT_THREAD_DATA -> {
                // 起点 (1) DMスレッド：メッセージをタップ
                val message = (data as DMEventThreadData).dm!!
                val presenter = ShowDirectMessageClickMenuPresenter(this)
                presenter.show(message)
            }
            else -> super.onRecyclerViewItemClickLogic(data, itemView, position)
        }
    }

    override fun onRecyclerViewItemLongClickLogic(listData: ListData, itemView: View, position: Int): Boolean {
        // While a multi-touch zoom is in progress, long presses are not handled and false is
        // returned.
        if (mMultiTouchZoomingFlag) {
            return false
        }
        return when (listData.type) {
            ListData.Type.DM_EVENT_THREAD_DATA -> {
                val message = (listData as DMEventThreadData).dm!!
                val presenter = ShowDirectMessageLongClickMenuPresenter(this)
                // The value of presenter.show becomes the handled flag that this method returns.
                presenter.show(message)
            }
            else -> super.onRecyclerViewItemLongClickLogic(listData, itemView, position)
        }
    }

    override fun onRefresh() {
        logger.dd("")
        // Pull-to-refresh goes through MessageFragmentUtil.startLoadTask, with this fragment
        // passed in.
        MessageFragmentUtil(this).startLoadTask(this)
    }
}
