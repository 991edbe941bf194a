/*
 * Shows direct-message events for the TW_DM_EVENT pane and keeps a cache of User objects for the
 * rows, serving MessageTimelineFragmentInterface. A refresh builds a fresh pager in doLoadDM,
 * while pager rows reuse their own paging object. Both paths check that no job is running and then
 * call doStartDMLoad. That method runs MessageLoadUseCase inside coroutineTarget, then records the
 * load time, stops if the activity is not in the foreground, reports errors, clears the spinner,
 * pushes the data to MessageReflector and caches the returned users. getOrLoadUser reads that
 * cache first and falls back to rawDataRepository.
 */
package com.fennoria.pf_tw_message_timeline_fragment

import android.content.Context
import android.view.View
import android.widget.Toast
import com.fennoria.core.usecase.MakeNewPagerUseCase
import com.fennoria.db_api.listdata.DMEventListData
import com.fennoria.db_api.listdata.DMPagingListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.DMPager
import com.fennoria.domain.PaneType
import com.fennoria.pf_timeline_fragment_api.MessageTimelineFragmentInterface
import com.fennoria.pf_tw_message_timeline_fragment.presenter.ShowDirectMessageClickMenuPresenter
import com.fennoria.pf_tw_message_timeline_fragment.presenter.ShowDirectMessageLongClickMenuPresenter
import com.fennoria.pf_tw_message_timeline_fragment.reflector.MessageReflector
import com.fennoria.pf_tw_message_timeline_fragment.usecase.MessageLoadUseCase
import com.fennoria.pf_tw_message_timeline_fragment.usecase.ReplyMessageUseCase
import com.fennoria.pf_tw_timeline_fragment.TwTimelineFragment
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.MyLog
import twitter4j.User

class TwMessageTimelineFragment :
    TwTimelineFragment(),
    MessageTimelineFragmentInterface {
    // DM
    private val userMap: MutableMap<Long, User> = mutableMapOf()

    /**
     * The pager is built before the running check and is discarded if a job is already running.
     */
    private fun doLoadDM(context: Context) {
        // pager作成
        val pager = MakeNewPagerUseCase(logger).makeNewPagerForDMEvent(paneInfo)

        // 実行中チェック
        if (pagerFragmentViewModel.isCurrentJobRunning) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        // ロード開始
        doStartDMLoad(pager)
    }

    /**
     * Performs no running check itself; both callers check isCurrentJobRunning before calling it.
     */
    private fun doStartDMLoad(pager: DMPager) {
        // バックグラウンドスレッドでメッセージ取得
        coroutineTarget.launch {
            // 非同期で読み込む
            val dmEventsWithUsers = MessageLoadUseCase(this@TwMessageTimelineFragment, pager).loadAsync()
            dmEventsWithUsers.let {
                // loadedAt 更新
                if (dmEventsWithUsers != null) {
                    // The load time is recorded only on success, and before the foreground check,
                    // so it updates even when the screen update is skipped.
                    pagerFragmentViewModel.setLastLoadedTime()
                }

                // 背景なら中断
                val fennoRiaActivity = fennoRiaActivity
                // If the activity is gone or in the background, the coroutine returns before the
                // spinner is cleared, the list is updated, users are cached or unread counts are
                // signalled.
                if (fennoRiaActivity == null || !fennoRiaActivity.mIsForeground) {
                    logger.ww("バックグラウンドなので終了する")
                    return@launch
                }

                // エラーチェック
                if (dmEventsWithUsers == null) {
                    // A null result counts as a failure, but execution continues: the spinner is
                    // still cleared and the reflector is called with a null list and cursor.
                    CoroutineUtil.showCommonErrorMessageToastOrDialog(context, null)
                }

                // リフレッシュ状態解除
                setSwipeRefreshLayoutRefreshing(false)

                // 画面を更新
                MessageReflector(this@TwMessageTimelineFragment).reflectNewDataToList(
                    dmEventsWithUsers?.dmList,
                    pager,
                    dmEventsWithUsers?.dmList?.nextCursor
                )

                // putToMap
                dmEventsWithUsers?.userList?.let { userList ->
                    for (user in userList) {
                        // putUserMap skips null users, and a repeated id overwrites the earlier
                        // entry.
                        putUserMap(user.id, user)
                    }
                }

                // 未読カウント更新
                mainActivityViewModel.unreadCountUpdated.call()

                // fennoRiaActivity here is the non-null local captured before the foreground
                // check.
                if (paneType == PaneType.TW_DM_EVENT) {
                    // カーソルがnullのときの先頭IDを保存する
                    if (pager.cursor == null) {
                        // The top id is stored only for the first page, with no cursor, and only
                        // when at least one event came back; the first event's id is used.
                        if (dmEventsWithUsers != null && dmEventsWithUsers.dmList.size >= 1) {
                            fennoRiaActivity.viewModel.setDMTopDataId(dmEventsWithUsers.dmList[0].id, fennoRiaActivity)
                        }
                    }
                }
            }
        }
    }

    private fun putUserMap(userId: Long, user: User?) {
        // Null users are never stored, so a later lookup for that id falls through to the
        // repository.
        if (user != null) {
            userMap[userId] = user
        }
    }

    /**
     * type receives the pager's list position from firePager and is used only to refresh that row.
     * The running check matches doLoadDM, and only the TW_DM_EVENT pane actually loads.
     */
    private fun startPager(data: DMPagingListData, type: Int) {
        // Activityの実行中チェック
        if (pagerFragmentViewModel.isCurrentJobRunning) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        // ロード開始
        when (paneType) {
            PaneType.TW_DM_EVENT -> doStartDMLoad(data.paging)
            else -> {
            }
        }

        // Marks the pager row as loading and redraws it at that position.
        data.pagerLoading = true
        notifyPagerItemChanged(type)
    }

    override fun firePager(data: ListData, firePosition: Int) {
        MyLog.dd("** ページャ発動, id[" + data.id + "]")
        when (data.type) {
            // Only DM_PAGER rows page further; other types are ignored.
            ListData.Type.DM_PAGER -> startPager(data.castAs(DMPagingListData::class.java), firePosition)
            else -> {
            }
        }
    }

    override fun getOrLoadUser(context: Context, userId: Long): User? {
        // The cache is checked first. A repository miss is not cached, so a user that cannot be
        // found is looked up again on every call. The context parameter is not used.
        var user = userMap[userId]
        if (user == null) {
            user = rawDataRepository.loadUser(userId)
            if (user != null) {
                userMap[userId] = user
            }
        }
        return user
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return when (buttonFunction) {
            BottomToolbarFunction.NEW_TWEET -> {
                // 起点 (1) DM0：新規メッセージボタンをタップ
                ReplyMessageUseCase(this).chooseReplyToUser()
                // Starts the recipient picker and reports the button as handled; other buttons go
                // to the base class.
                true
            }
            else -> super.onClickBottomToolbarButton(buttonFunction)
        }
    }

    override fun onRecyclerViewItemClickLogic(listData: ListData, itemView: View, position: Int) {
        when (listData.type) {
            ListData.Type.DM_EVENT -> {
                // The cast assumes every DM_EVENT row is a DMEventListData, and dmEvent!! throws
                // if the event is missing.
                val message = (listData as DMEventListData).dmEvent!!
                // 起点 (2) DM0：タップ
                val presenter = ShowDirectMessageClickMenuPresenter(this)
                presenter.show(message)
            }
            else -> super.onRecyclerViewItemClickLogic(listData, itemView, position)
        }
    }

    override fun onRecyclerViewItemLongClickLogic(listData: ListData, itemView: View, position: Int): Boolean {
        // Long presses are not handled during a multi-touch zoom.
        if (mMultiTouchZoomingFlag) {
            return false
        }
        return when (listData.type) {
            ListData.Type.DM_EVENT -> {
                val message = (listData as DMEventListData).dmEvent!!
                val presenter = ShowDirectMessageLongClickMenuPresenter(this)
                presenter.show(message)
            }
            else -> super.onRecyclerViewItemLongClickLogic(listData, itemView, position)
        }
    }

    override fun onRefresh() {
        logger.dd("")

        // A refresh while detached is ignored, and only the TW_DM_EVENT pane starts a load.
        val activity = activity ?: return
        when (paneType) {
            PaneType.TW_DM_EVENT -> doLoadDM(activity)
            else -> {
            }
        }
    }
}
