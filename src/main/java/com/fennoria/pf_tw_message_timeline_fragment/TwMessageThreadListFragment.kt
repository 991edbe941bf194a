/*
 * Lists direct-message conversations, one row per thread, for a timeline pane. Load results arrive
 * in onPostExecuteThreadLoadTask, which passes the thread list and paging cursor to
 * MessageThreadListReflector, shows a count toast, signals an unread-count update and, for the
 * TW_DM_EVENT_THREAD_LIST pane, stores the first thread's id when the page had no cursor. Tapping
 * a thread opens it in a new main-activity screen. Coming back from that screen with any result
 * code sets mReloadDBAfterNextResume, so the next doResumeLogic rereads the list through
 * MessageThreadListDBLoader.
 */
package com.fennoria.pf_tw_message_timeline_fragment

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.fennoria.core.FennoRiaInterface
import com.fennoria.db_api.listdata.DMEventThreadListData
import com.fennoria.db_api.listdata.DMPagingListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.DeckType
import com.fennoria.domain.PaneType
import com.fennoria.pf_tw_message_timeline_fragment.presenter.ShowDirectMessageThreadListLongClickMenuPresenter
import com.fennoria.pf_tw_message_timeline_fragment.reflector.MessageThreadListReflector
import com.fennoria.pf_tw_message_timeline_fragment.usecase.MessageThreadListDBLoader
import com.fennoria.pf_tw_message_timeline_fragment.usecase.MessageThreadLoadUseCase
import com.fennoria.pf_tw_message_timeline_fragment.usecase.ReplyMessageUseCase
import com.fennoria.pf_tw_message_timeline_fragment.util.MessageFragmentUtil
import com.fennoria.pf_tw_timeline_fragment.TwTimelineFragment
import jp.quasatro.util.MyLog

class TwMessageThreadListFragment :
    TwTimelineFragment(),
    MessageThreadLoadUseCaseCallback {
    /**
     * Set when the opened thread screen returns and cleared in doResumeLogic, which defers the
     * reload until the fragment is resumed.
     */
    private var mReloadDBAfterNextResume = false

    /**
     * The result code is not checked, so every return from a thread screen schedules a reload,
     * whether or not something was sent.
     */
    private val threadActivityLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        mReloadDBAfterNextResume = true
    }

    override suspend fun onPostExecuteThreadLoadTask(result: MessageThreadLoadUseCase.Result?, tpi: FennoRiaInterface) {
        if (result != null) {
            // messages?.size logs as null when there are no messages. The reflector's last
            // argument is true when fewer messages were inserted than were fetched: 5 inserted of
            // 20 gives true, and 20 of 20 gives false. With no messages the count is compared
            // against 0.
            MyLog.dd("inserted[" + result.insertedMessageCount + "], messages[" + result.messages?.size + "]")

            // 画面を更新
            MessageThreadListReflector(this).reflectNewDataToList(
                result.threadList,
                result.messages?.nextCursor,
                null,
                result.insertedMessageCount < (result.messages?.size ?: 0)
            )
        }

        // Toast を表示
        if (result != null && result.insertedMessageCount >= 1) {
            // Shown only when at least one message was inserted; tpi serves as the Context.
            Toast.makeText(
                tpi,
                getString(R.string.loaded_messages, result.insertedMessageCount),
                Toast.LENGTH_SHORT
            ).show()
        }

        // 未読カウント更新
        tpi.viewModel.unreadCountUpdated.call()

        // The unread-count signal above fires even for a null result. The top id is saved only in
        // this pane type, only for a request without a cursor, and only when the thread list is
        // non-empty, using the first thread's did.
        if (paneType == PaneType.TW_DM_EVENT_THREAD_LIST) {
            // カーソルがnullのときの先頭IDを保存する
            val threadList = result?.threadList
            // The cursor check is also true when result is null, but threadList is then null too,
            // so isNullOrEmpty stops the save.
            if ((result?.paging?.cursor == null) && !threadList.isNullOrEmpty()) {
                tpi.viewModel.setDMTopDataId(threadList[0].did.asLong(), tpi)
            }
        }
    }

    override fun doResumeLogic(reloadDBIfTimelineDataExists: Boolean) {
        super.doResumeLogic(reloadDBIfTimelineDataExists)
        // Runs after the base resume. The flag is cleared even if the loader's guard skips the
        // start because a load is already running.
        if (mReloadDBAfterNextResume) {
            doStartInitialDBLoader()
            mReloadDBAfterNextResume = false
        }
    }

    override fun doStartInitialDBLoader() {
        // すでに実行中なら終了
        if (viewModel.dbLoadState.isRunningOrPreparing()) {
            return
        }

        // DB読み込みタスククラスを切り替える
        MessageThreadListDBLoader(this, paneInfo).startAsync()
    }

    override fun firePager(data: ListData, firePosition: Int) {
        MyLog.dd("** ページャ発動, id[" + data.id + "]")
        // Only DM_PAGER rows page further; other row types are ignored.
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
                // 起点 (1) DM一覧：新規メッセージボタンをタップ
                ReplyMessageUseCase(this).chooseReplyToUser()
                true
            }
            else -> super.onClickBottomToolbarButton(buttonFunction)
        }
    }

    override fun onRecyclerViewItemClickLogic(data: ListData, itemView: View, position: Int) {
        when (data.type) {
            ListData.Type.DM_EVENT_THREAD_LIST -> {
                // 起点 (2) DM一覧：タップ
                val activity = activity ?: return
                val message = (data as DMEventThreadListData).dm!!
                // 自分宛じゃなければ宛先ユーザを、自分宛なら送信元ユーザを表示する
                val showAccountId =
                    if (message.recipientId == tabAccountId.valueAsLong) message.senderId else message.recipientId
                // For tab account 100, a message from 200 to 100 shows 200, and a message from 100
                // to 300 shows 300. loadUser may return null, and the SCREEN_NAME extra is then
                // null.
                val showUser = rawDataRepository.loadUser(showAccountId)
                // Opens the thread as a TW_DM_EVENT_THREAD deck for the same tab account. It is
                // launched through threadActivityLauncher so that coming back triggers the reload.
                val intent = activityProvider.createMainActivityIntentForTwitter(
                    activity,
                    DeckType.TW_DM_EVENT_THREAD,
                    tabAccountId,
                )
                intent.putExtra("USER_ID", showAccountId)
                intent.putExtra("SCREEN_NAME", showUser?.screenName)
                threadActivityLauncher.launch(intent)
            }
            else -> super.onRecyclerViewItemClickLogic(data, itemView, position)
        }
    }

    override fun onRecyclerViewItemLongClickLogic(listData: ListData, itemView: View, position: Int): Boolean {
        // Long presses are not handled during a multi-touch zoom.
        if (mMultiTouchZoomingFlag) {
            return false
        }
        return when (listData.type) {
            ListData.Type.DM_EVENT_THREAD_LIST -> {
                val message = (listData as DMEventThreadListData).dm!!
                val presenter = ShowDirectMessageThreadListLongClickMenuPresenter(this)
                presenter.show(message)
            }
            else -> super.onRecyclerViewItemLongClickLogic(listData, itemView, position)
        }
    }

    override fun onRefresh() {
        logger.dd("")
        // Refresh reuses MessageFragmentUtil.startLoadTask, whose result comes back through this
        // fragment.
        MessageFragmentUtil(this).startLoadTask(this)
    }
}
