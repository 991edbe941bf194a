/*
 * Runs the Misskey notifications pane: a pull-to-refresh fetches the newest notifications, tapping
 * a pager row fetches older notifications or fills a gap, the first open loads stored
 * notifications from the database, and taps and long presses on notification rows are routed by
 * notification type. Refresh and pager fetches both go through MisskeyNotificationFetcher. Both
 * check pagerFragmentViewModel first, so only one fetch job runs at a time. Only
 * PaneType.MKY_NOTIFICATIONS gets a fetcher or a loader; other pane types log and stop.
 */
package com.fennoria.pf_mky_notifications_fragment

import android.content.Context
import android.view.View
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.core.usecase.MakeNewPagerUseCase
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MkyNotificationListData
import com.fennoria.db_api.listdata.MkyPagerListData
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.mst_core.MkyNotificationType
import com.fennoria.mst_core.getNotificationType
import com.fennoria.pf_mky_timeline_fragment.MkyTimelineFragment
import com.fennoria.pf_mky_timeline_fragment.fetcher.MisskeyNotificationFetcher
import com.fennoria.pf_mky_timeline_fragment.loader.MkyNotificationsDBLoader
import com.fennoria.pf_mky_timeline_fragment.presenter.ShowMkyUserClickMenuPresenter
import com.fennoria.pf_mst_notifications_fragment.R
import com.fennoria.pf_timeline_fragment_impl.DBLoadState
import com.fennoria.pf_timeline_fragment_impl.presenter.ScrollPosChooser
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PagerType
import com.fennoria.shared_core.util.getGuessPagerType

import jp.quasatro.util.MyLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import misskey4j.entity.Notification

class MkyNotificationsFragment : MkyTimelineFragment() {

    // スポイラー解除された表示状態の発言IDを保持する
    override val mSpoilerTextOpenedStatusIds = HashSet<String>()

    /**
     * Each early return also turns off the swipe-refresh indicator, so a refused refresh never
     * leaves the spinner running.
     */
    private fun doLoadMkyNotifications(context: Context) {
        if (accountProvider.isValidConsumerKey().not()) {
            logger.ii("ConsumerKeyが不正なので続行不可")
            setSwipeRefreshLayoutRefreshing(false)
            return
        }

        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            setSwipeRefreshLayoutRefreshing(false)
            return
        }

        // The pager for the newest notifications is built from the pane, the rows already in the
        // list and the tab's account.
        val pager = MakeNewPagerUseCase(logger).makeNewPagerForMisskey(paneInfo, viewModel.mStatusList, tabAccountIdWIN)

        viewModel.setAllStatusRead()

        // The scroll position setting is read once, before the coroutine starts, and passed to the
        // fetcher unchanged.
        val scrollPosAfterAcquiredNewTweets = TPConfig.scrollPosAfterAcquiredNewTweets

        logger.dd("start")
        launch(coroutineContext) {
            when (paneType) {
                PaneType.MKY_NOTIFICATIONS -> {
                    MisskeyNotificationFetcher(this@MkyNotificationsFragment)
                            .fetchAsync(pager, scrollPosAfterAcquiredNewTweets)
                }
                else -> {
                    // This branch has no fetch to clear the indicator later, so it is cleared
                    // here.
                    logger.ee("未サポートです")
                    setSwipeRefreshLayoutRefreshing(false)
                }
            }
        }
    }

    /**
     * Mention and Reply open the note; follow, renote, quote, reaction and follow-request-accepted
     * open the user menu; any other type is ignored. A missing note or user is only logged, and
     * nothing opens.
     */
    private fun onMkyNotificationClickLogic(view: View, notification: Notification, i: Int) {
        logger.dd("at[$i], [${notification.id}], [${notification.type}]")
        val note = notification.note
        val user = notification.user
        when (val notificationType = notification.getNotificationType()) {
            MkyNotificationType.Mention, MkyNotificationType.Reply -> {
                if (note == null) {
                    logger.ww("status is null")
                } else {
                    val renotedNoteOrNote = note.getRenotedNoteOrNote()
                    // Both the notification's own note and the result of getRenotedNoteOrNote are
                    // passed, along with the notification id.
                    misskeyFragmentDelegate.onNoteClickLogicIn(
                        note, renotedNoteOrNote, user, view, null,
                        notification.id
                    )
                }
            }
            MkyNotificationType.Follow, MkyNotificationType.Renote,
            MkyNotificationType.Quote, MkyNotificationType.Reaction,
            MkyNotificationType.FollowRequestAccepted -> {
                if (user == null) {
                    logger.ww("user is null")
                } else {
                    ShowMkyUserClickMenuPresenter(this).show(user)
                }
            }
            else -> {
                // skip
            }
        }
    }

    /**
     * Unlike a tap, every type other than Mention and Reply reaches the notification long-press
     * menu, even when user is null. A Mention or Reply without a note does nothing.
     */
    private fun onMkyNotificationLongClickLogic(view: View, notification: Notification, i: Int) {
        logger.dd("at[$i], [${notification.id}], [${notification.type}]")
        val note = notification.note
        val user = notification.user
        when (val notificationType = notification.getNotificationType()) {
            MkyNotificationType.Mention, MkyNotificationType.Reply -> {
                if (note == null) {
                    logger.ww("status is null")
                } else {
                    misskeyFragmentDelegate.onMkyNoteLongClickLogic(view, note, notification.id)
                }
            }
            else -> ShowMkyNotificationLongClickMenuPresenter(this).show(notification, user)
        }
    }

    /**
     * Fetches for one pager row. firePager passes forceShowGapPositionDialog false and a long
     * press passes true, so only a long press forces the scroll-position dialog.
     */
    private fun startNotificationPager(
        data: MkyPagerListData,
        position: Int,
        forceShowGapPositionDialog: Boolean
    ) {
        val context = requireContext()
        val pagerType = data.pager.getGuessPagerType()
        logger.dd(
            "untilId[${data.pager.untilId}], sinceId[${data.pager.sinceId}]" +
                    ", limit[${data.pager.limit}], pagerType[$pagerType], position[$position/${viewModel.statusListSize}]"
        )

        // This does not touch the refresh indicator, because a pager fetch shows progress on its
        // row instead.
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        // For example, a PreviousOrGap pager whose next row is a notification gives true; a pager
        // of any other type gives false.
        val isNextPosTarget: Boolean =
            if (pagerType == PagerType.PreviousOrGap &&
                viewModel.isNextPositionStatus(position, ListData.Type.MKY_NOTIFICATION)
            ) {
                true
            } else {
                false
            }
        // A null result from the chooser means the user cancelled. The launch then ends before the
        // row is marked as loading.
        lifecycleScope.launch(Dispatchers.Main) {
            val fetch: ScrollPosAfterFetch =
                ScrollPosChooser(context)
                    .getOrSelectByDialog(isNextPosTarget, pagerType, forceShowGapPositionDialog)
                    ?: run {
                        logger.dd("cancel")
                        return@launch
                    }

            // The loading flag is set before the row is redrawn, so the redrawn row shows the
            // loading state.
            data.pagerLoading = true
            notifyPagerItemChanged(position)

            when (paneType) {
                PaneType.MKY_NOTIFICATIONS -> {
                    MisskeyNotificationFetcher(this@MkyNotificationsFragment)
                            .fetchAsync(data.pager, fetch)
                }
                else -> Unit
            }
        }
    }


    /**
     * Repeated calls after the first do nothing, because the load state has then left NotYet. The
     * server emoji loader is started before the notification rows load.
     */
    override fun doStartInitialDBLoader() {
        logger.dd("start")
        if (viewModel.dbLoadState.state != DBLoadState.State.NotYet) { // 未起動状態のときのみ起動する
            logger.dd("cancel by DBLoader Running [" + viewModel.dbLoadState + "]")
            return
        }

        // DB保存対象のペインのときのみ起動
        if (paneInfo.isDBStorableType()) {
            viewModel.launchMisskeyServerEmojisAndSizesLoaderIfNeed()

            coroutineTarget.launch {
                logger.dd("DBLoader開始, dbLoadState[${viewModel.dbLoadState}], [$paneType]")

                when (paneType) {
                    PaneType.MKY_NOTIFICATIONS -> {
                        MkyNotificationsDBLoader(this@MkyNotificationsFragment)
                            .loadDbAsync()
                    }
                    else -> {
                        logger.ee("no support")
                    }
                }
            }
        }
    }

    /**
     * Only MKY_PAGER rows start a fetch; every other row type is ignored.
     */
    override fun firePager(data: ListData, i: Int) { // ページャ発動
        MyLog.dd("** ページャ発動, id[${data.id}]")
        when (data.type) {
            ListData.Type.MKY_PAGER -> {
                startNotificationPager(data.castAs(), i, false)
            }
            else -> {
                // skip
            }
        }
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        logger.dd("button:$buttonFunction")
        return super.onClickBottomToolbarButton(buttonFunction)
    }

    /**
     * Only notification rows react. The note to show comes from getRenotedNoteOrNote on the
     * notification's note, and nothing happens when the notification or its note is null.
     */
    override fun onClickQuoteArea(rowData: ListData, i: Int) {
        if (rowData.type == ListData.Type.MKY_NOTIFICATION) {
            val noti = rowData.castAs<MkyNotificationListData>().notification
            val note = noti?.note ?: return
            val renoteNoteOrNote = note.getRenotedNoteOrNote()
            LaunchMkyMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN)
                    .showNote(renoteNoteOrNote.id)
        }
    }

    override fun onRecyclerViewItemClickLogic(data: ListData, view: View, i: Int) {
        logger.ii("▼リストタップ [${data.type}], [$i]")
        when (data.type) {
            ListData.Type.MKY_NOTIFICATION -> {
                // A notification row without a notification is ignored and is not passed to super.
                val notification = data.castAs<MkyNotificationListData>().notification ?: return
                onMkyNotificationClickLogic(view, notification, i)
            }
            else -> super.onRecyclerViewItemClickLogic(data, view, i)
        }
    }

    /**
     * Returns true only when a notification or pager row was handled. While multi-touch zooming it
     * returns false at once, and a notification row with no notification also returns false.
     */
    override fun onRecyclerViewItemLongClickLogic(data: ListData, view: View, i: Int): Boolean {
        if (mMultiTouchZoomingFlag) {
            return false
        }
        when (data.type) {
            ListData.Type.MKY_NOTIFICATION -> {
                val notification = data.castAs<MkyNotificationListData>().notification ?: return false
                onMkyNotificationLongClickLogic(view, notification, i)
                return true
            }
            ListData.Type.MKY_PAGER -> {
                // Passing true makes the scroll-position dialog show even when the chooser might
                // otherwise pick a position on its own.
                startNotificationPager(data.castAs(), i, true)
                return true
            }
            else -> return super.onRecyclerViewItemLongClickLogic(data, view, i)
        }
    }

    override fun onRefresh() {
        logger.dd("")
        // Without an attached activity the refresh is skipped. The swipe indicator is not reset
        // here.
        val context = activity ?: return

        when (paneType) {
            PaneType.MKY_NOTIFICATIONS -> doLoadMkyNotifications(context)
            else -> Unit
        }
    }

}
