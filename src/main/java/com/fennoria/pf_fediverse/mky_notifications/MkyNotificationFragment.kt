/*
 * Drives a Misskey notifications pane: pull-to-refresh, pager rows, the first database load and
 * taps on notification rows. A refresh builds a new pager from the current list and hands it to
 * MisskeyNotificationFetcher. A pager row hands its own pager to the same fetcher once a scroll
 * position has been chosen. The first load runs MkyNotificationsDBLoader only while the view
 * model's load state is still NotYet. Clicks and long clicks on notification rows go to note or
 * user menus by notification type, and other row types fall through to MkyTimelineFragment.
 */
package com.fennoria.pf_fediverse.mky_notifications

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.fennoria.pf_timeline_fragment_api.ContentWarningSupportFragmentInterface
import com.fennoria.core.DBLoadState
import com.fennoria.core_fediverse.FediverseMakeNewPagerUseCase
import com.fennoria.core_fediverse.MisskeyFetcherDirection
import com.fennoria.core_fediverse.MkyNotificationType
import com.fennoria.core_fediverse.getNotificationType
import com.fennoria.db_api.listdata.MkyNotificationListData
import com.fennoria.db_api.listdata.MkyPagerListData
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.core_fediverse.util.getGuessPagerType
import com.fennoria.core.presenter.ScrollPosChooser
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.PaneType
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.pf_fediverse.mky_timeline.MkyTimelineFragment
import com.fennoria.pf_fediverse.mky_timeline.fetcher.MisskeyNotificationFetcher
import com.fennoria.pf_fediverse.mky_timeline.loader.MkyNotificationsDBLoader
import com.fennoria.pf_fediverse.mky_timeline.presenter.ShowMkyUserClickMenuPresenter
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PagerType
import java.util.HashSet
import jp.quasatro.util.MyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import misskey4j.entity.Notification

class MkyNotificationFragment : MkyTimelineFragment(),
    ContentWarningSupportFragmentInterface {

    /**
     * Ids of notes whose content warning the user has opened, as the
     * ContentWarningSupportFragmentInterface member; being a set, re-opening the same note adds
     * nothing.
     */
    override val mSpoilerTextOpenedStatusIds = HashSet<String>()

    /**
     * Refresh path, run for every fetch direction; other pane types are logged and ignored.
     */
    private fun doLoadMkyNotifications(fetcherDirection: MisskeyFetcherDirection) {
        if (paneType != PaneType.MKY_NOTIFICATIONS) {
            logger.ee("未サポートです[$paneType]")
            return
        }
        logger.dd { "[$paneType]" }

        // When another job is still running, a toast is shown and the swipe spinner is cleared,
        // because nothing will finish this refresh and turn it off.
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            setSwipeRefreshLayoutRefreshing(false)
            return
        }

        // The new pager is derived from the rows already in mStatusList plus the requested
        // direction, so it depends on the list's current contents.
        val pager = FediverseMakeNewPagerUseCase(logger).makeNewPagerForMisskey(
            paneInfo,
            viewModel.mStatusList,
            tabAccountIdWIN,
            fetcherDirection
        )
        // Every row is marked read before the fetch, so the rows already in the list are read once
        // newer ones arrive.
        viewModel.setAllStatusRead()
        // A refresh takes the configured scroll position type directly, while the pager path may
        // ask the user through a dialog.
        val scrollPosType = TPConfig.scrollPosTypeForNewFetch.toScrollPosType

        logger.dd { "start" }
        launch(coroutineContext) {
            // The else branch clears the spinner itself, because no fetcher runs to do it.
            when (paneType) {
                PaneType.MKY_NOTIFICATIONS -> {
                    val fetcher = MisskeyNotificationFetcher(this@MkyNotificationFragment)
                    fetcher.fetchAsync(pager, scrollPosType)
                }
                else -> {
                    logger.ee("未サポートです")
                    setSwipeRefreshLayoutRefreshing(false)
                }
            }
        }
    }

    /**
     * Mention and Reply need the note and pass both it and its renoted-or-self note, plus the
     * notification id. Follow, Quote, Reaction and FollowRequestAccepted open the user menu.
     * Renote checks the user but passes the whole notification to its menu. The remaining types do
     * nothing.
     */
    private fun onMkyNotificationClickLogic(
        view: View,
        notification: Notification,
        at: Int
    ) {
        logger.dd { "at[$at], [${notification.id}], [${notification.type}]" }
        val note = notification.note
        val user = notification.user

        when (notification.getNotificationType()) {
            MkyNotificationType.Mention,
            MkyNotificationType.Reply -> {
                if (note == null) {
                    logger.ww("status is null")
                    return
                }
                misskeyFragmentDelegate.onNoteClickLogicIn(note, note.getRenotedNoteOrNote(), user, view, null, notification.id)
            }
            MkyNotificationType.Follow,
            MkyNotificationType.Quote,
            MkyNotificationType.Reaction,
            MkyNotificationType.FollowRequestAccepted
                -> {
                if (user == null) {
                    logger.ww("user is null")
                    return
                }
                ShowMkyUserClickMenuPresenter(this).show(user)
            }
            MkyNotificationType.Renote
                -> {
                if (user == null) {
                    logger.ww("user is null")
                    return
                }
                ShowMkyRenoteNotificationClickMenuPresenter(this).show(notification)
            }
            MkyNotificationType.ReceiveFollowRequest,
            MkyNotificationType.PollEnded,
            MkyNotificationType.AchievementEarned,
            MkyNotificationType.App,
            MkyNotificationType.Unknown
                -> Unit
        }
    }

    /**
     * Only Mention and Reply use the note long-click menu, with the notification id as the reload
     * target. Every other type opens the notification menu, and the user is passed even when it is
     * null.
     */
    private fun onMkyNotificationLongClickLogic(
        view: View,
        notification: Notification,
        at: Int
    ) {
        logger.dd { "at[$at], [${notification.id}], [${notification.type}]" }
        val note = notification.note
        val user = notification.user

        when (notification.getNotificationType()) {
            MkyNotificationType.Mention,
            MkyNotificationType.Reply,
                -> {
                if (note == null) {
                    logger.ww("status is null")
                    return
                }
                misskeyFragmentDelegate.onMkyNoteLongClickLogic(view, note, reloadTargetId = notification.id)
            }
            MkyNotificationType.Follow,
            MkyNotificationType.Quote,
            MkyNotificationType.Reaction,
            MkyNotificationType.FollowRequestAccepted,
            MkyNotificationType.Renote,
            MkyNotificationType.ReceiveFollowRequest,
            MkyNotificationType.PollEnded,
            MkyNotificationType.AchievementEarned,
            MkyNotificationType.App,
            MkyNotificationType.Unknown
                -> {
                ShowMkyNotificationLongClickMenuPresenter(this).show(notification, user)
            }
        }
    }

    /**
     * Pager-row path: it guesses the pager type from untilId/sinceId, picks a scroll position,
     * marks the row as loading and starts the fetch.
     */
    private fun startNotificationPager(
        listData: MkyPagerListData,
        position: Int,
        forceShowGapPositionDialog: Boolean
    ) {
        val context = requireContext()
        val pagerType = listData.pager.getGuessPagerType()
        logger.dd {
            "untilId[${listData.pager.untilId}]" +
                    ", sinceId[${listData.pager.sinceId}]" +
                    ", limit[${listData.pager.limit}]" +
                    ", pagerType[$pagerType]" +
                    ", position[$position/${viewModel.statusListSize}]"
        }
        // Returns before any state changes, so a refused tap leaves the row as it was.
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) return

        // This counts as a gap request only when the pager was guessed as PreviousOrGap and
        // isNextPositionStatus reports a MKY_NOTIFICATION row for this position.
        val gapRequest = (pagerType == PagerType.PreviousOrGap) && viewModel.isNextPositionStatus(position, ListData.Type.MKY_NOTIFICATION)
        // Runs on Main because ScrollPosChooser may show a dialog and suspend until the user
        // answers.
        lifecycleScope.launch(Dispatchers.Main) {
            val scrollPosType = ScrollPosChooser(context).getOrSelectByDialog(
                gapRequest,
                pagerType,
                forceShowGapPositionDialog
            )
            // A null result means the dialog was cancelled; pagerLoading stays false and nothing
            // is fetched.
            if (scrollPosType == null) {
                logger.dd { "cancel" }
                return@launch
            }

            // The flag is set before the row is redrawn, so the row shows its loading state while
            // the fetch runs.
            listData.pagerLoading = true
            notifyPagerItemChanged(position)

            when (paneType) {
                PaneType.MKY_NOTIFICATIONS -> {
                    val fetcher = MisskeyNotificationFetcher(this@MkyNotificationFragment)
                    fetcher.fetchAsync(listData.pager, scrollPosType)
                }
                else -> {
                }
            }
        }
    }

    /**
     * Loads the stored notifications once per view model and does nothing for panes that are not
     * stored in the database.
     */
    override fun doStartInitialDBLoader() {
        logger.dd { "start" }
        // Any state other than NotYet means a load is running or finished, so repeat calls are
        // ignored.
        if (viewModel.dbLoadState.state != DBLoadState.State.NotYet) {
            logger.dd { "cancel by DBLoader Running [${viewModel.dbLoadState}]" }
            return
        }
        if (paneInfo.isDBStorableType.not()) return

        // Starts the server emoji and size loader, when needed, before the notifications are read.
        viewModel.launchMisskeyServerEmojisAndSizesLoaderIfNeed()

        coroutineTarget.launch {
            logger.dd { "DBLoader開始, dbLoadState[${viewModel.dbLoadState}], [$paneType]" }
            when (paneType) {
                PaneType.MKY_NOTIFICATIONS -> {
                    val loader = MkyNotificationsDBLoader(this@MkyNotificationFragment)
                    loader.loadDbAsync()
                }
                else -> {
                    logger.ee("no support")
                }
            }
        }
    }

    /**
     * Only MKY_PAGER rows page here, without forcing the gap dialog; a long click on the same row
     * forces it.
     */
    override fun firePager(data: ListData, position: Int) {
        MyLog.dd("** ページャ発動, id[" + data.id + "]")
        when (data.type) {
            ListData.Type.MKY_PAGER -> {
                startNotificationPager(data.castAs(), position, false)
            }
            else -> {
                // nop
            }
        }
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        logger.dd { "button:$buttonFunction" }
        return super.onClickBottomToolbarButton(buttonFunction)
    }

    /**
     * Opens the renoted note if there is one, otherwise the note itself, in the main activity. It
     * needs fennoRiaActivity to be attached, and notifications without a note are ignored.
     */
    override fun onClickQuoteArea(rowData: ListData, @Suppress("UNUSED_PARAMETER") at: Int) {
        if (rowData.type == ListData.Type.MKY_NOTIFICATION) {
            val notification = rowData.castAs<MkyNotificationListData>().notification
            notification?.note?.let { note ->
                val renotedNoteOrNote = note.getRenotedNoteOrNote()
                val presenter = LaunchMkyMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN)
                presenter.showNote(renotedNoteOrNote.id)
            }
        }
    }

    override fun onRecyclerViewItemClickLogic(
        data: ListData,
        view: View,
        position: Int
    ) {
        logger.ii("▼リストタップ [${data.type}], [$position]")
        when (data.type) {
            ListData.Type.MKY_NOTIFICATION -> {
                // A row holding no notification is dropped without any action.
                val notification = data.castAs<MkyNotificationListData>().notification ?: return
                onMkyNotificationClickLogic(view, notification, position)
            }
            else -> {
                super.onRecyclerViewItemClickLogic(data, view, position)
            }
        }
    }

    override fun onRecyclerViewItemLongClickLogic(
        data: ListData,
        view: View,
        position: Int
    ): Boolean {
        // While a multi-touch zoom is in progress the long press is not consumed, so it is left to
        // other handlers.
        if (mMultiTouchZoomingFlag) {
            return false
        }

        when (data.type) {
            ListData.Type.MKY_NOTIFICATION -> {
                val notification = data.castAs<MkyNotificationListData>().notification ?: return false
                onMkyNotificationLongClickLogic(view, notification, position)
            }
            // A long press on a pager row forces the gap-position dialog, letting the user choose
            // the scroll position even for plain pagers.
            ListData.Type.MKY_PAGER -> {
                startNotificationPager(data.castAs(), position, true)
            }
            else -> {
                return super.onRecyclerViewItemLongClickLogic(data, view, position)
            }
        }
        // True reports the long press as handled for both notification and pager rows.
        return true
    }

    override fun onRefresh() {
        // Auto leaves the choice of fetch direction to the pager factory.
        doLoadMkyNotifications(MisskeyFetcherDirection.Auto)
    }
}
