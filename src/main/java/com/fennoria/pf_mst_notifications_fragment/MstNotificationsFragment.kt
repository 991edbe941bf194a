/*
 * Runs the Mastodon notification and reply panes on top of the shared timeline fragment. Rows come
 * first from the local DB through MstNotificationsDBLoader, and newer or older pages come through
 * MastodonNotificationFetcher on pull-to-refresh or when a pager row is tapped. Both fetch paths
 * first check pagerFragmentViewModel.isCurrentJobRunning(), so only one fetch runs at a time; a
 * blocked path shows a toast instead. Taps and long presses on notification rows pick a status
 * action, a user menu or the follow request screen from the notification type.
 */
package com.fennoria.pf_mst_notifications_fragment

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.core.usecase.MakeNewPagerUseCase
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_fediverse.listdata.MstNotificationListData
import com.fennoria.core_fediverse.listdata.MstPagerListData
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.PaneType
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.pf_mst_notifications_fragment.presenter.ShowMstNotificationLongClickMenuPresenter
import com.fennoria.pf_mst_timeline_fragment.MastodonFragmentDelegate
import com.fennoria.pf_mst_timeline_fragment.MstTimelineFragment
import com.fennoria.pf_mst_timeline_fragment.fetcher.MastodonNotificationFetcher
import com.fennoria.pf_mst_timeline_fragment.loader.MstNotificationsDBLoader
import com.fennoria.pf_mst_timeline_fragment.presenter.ShowMstUserClickMenuPresenter
import com.fennoria.pf_timeline_fragment_impl.DBLoadState
import com.fennoria.pf_timeline_fragment_impl.presenter.ScrollPosChooser
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PagerType
import com.fennoria.shared_core.util.getGuessPagerType
import jp.quasatro.util.MyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mastodon4j.api.entity.Notification

class MstNotificationsFragment : MstTimelineFragment() {

    /**
     * Built on first use only, so panes that never get a Mention tap never create it; it is bound
     * to this fragment instance.
     */
    private val mastodonFragmentDelegate by lazy { MastodonFragmentDelegate(this) }

    /**
     * Each fragment instance starts with its own empty set, which overrides the parent's property;
     * no code in this class reads or writes it.
     */
    override val mSpoilerTextOpenedStatusIds = HashSet<String>()

    //region Initial DB Load

    override fun doStartInitialDBLoader() {
        // The DB is read at most once per view model: only the NotYet state starts a load, and the
        // loader itself is expected to move the state on.
        logger.dd("start")

        // DB読み込みが未着手の場合のみ開始する
        if (viewModel.dbLoadState.state != DBLoadState.State.NotYet) {
            // A load that is running or already done returns here, so a repeated call cannot start
            // a second loader over the same list.
            logger.dd("cancel by DBLoader Running [${viewModel.dbLoadState}]")
            return
        }

        // if use DBLoader
        coroutineTarget.launch {
            // Panes that cannot be stored in the DB skip the initial load entirely and wait for a
            // network refresh.
            if (paneInfo.isDBStorableType) {
                logger.dd("DBLoader開始, dbLoadState[${viewModel.dbLoadState}], [$paneType]")
                when (paneType) {
                    PaneType.MST_REPLY,
                    PaneType.MST_NOTIFICATIONS -> {
                        // The loader gets the fragment itself, so it can fill this fragment's list
                        // once the query finishes.
                        MstNotificationsDBLoader(this@MstNotificationsFragment).loadDbAsync()
                    }
                    else -> {
                        // Any other DB-storable pane type is only logged and gets no initial rows.
                        logger.ee("no support")
                    }
                }
            }
        }
    }

    //endregion

    //region Pull to Refresh

    override fun onRefresh() {
        logger.dd("")
        // With no attached activity there is no context for toasts, so the refresh does nothing.
        val context = activity ?: return
        when (paneType) {
            PaneType.MST_REPLY, PaneType.MST_NOTIFICATIONS -> doLoadMstNotifications(context)
            else -> {
                // unsupported
            }
        }
    }

    private fun doLoadMstNotifications(context: Context) {
        // Each early exit turns the refresh spinner off itself, because no fetcher will run to
        // finish the refresh.
        if (!accountProvider.isValidConsumerKey()) {
            logger.ii("ConsumerKeyが不正なので続行不可")
            setSwipeRefreshLayoutRefreshing(false)
            return
        }
        // A pager fetch or refresh that is still running blocks this one, which keeps two fetches
        // from writing into the list at once.
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            setSwipeRefreshLayoutRefreshing(false)
            return
        }
        // The pager is built from the list as it stands now, before any change, so its range
        // starts from the newest rows already shown.
        val pager = MakeNewPagerUseCase(logger).makeNewPagerForMastodon(
            paneInfo,
            viewModel.getMStatusList(),
            tabAccountIdWIN
        )

        // Rows already on screen are marked read as soon as a refresh starts, before any new rows
        // arrive.
        viewModel.setAllStatusRead()

        // Read once, before launching, so the whole fetch uses one scroll setting even if the
        // setting changes meanwhile.
        val scrollPosAfterAcquiredNewTweets = TPConfig.getScrollPosAfterAcquiredNewTweets()
        logger.dd("start")
        launch(coroutineContext) {
            when (paneType) {
                PaneType.MST_REPLY,
                PaneType.MST_NOTIFICATIONS -> {
                    val fetcher = MastodonNotificationFetcher(this@MstNotificationsFragment)
                    fetcher.fetchAsync(pager, scrollPosAfterAcquiredNewTweets)
                }
                else -> {
                    // The fetcher is not started on this path, so the spinner has to be stopped
                    // here.
                    logger.ee("未サポートです")
                    setSwipeRefreshLayoutRefreshing(false)
                }
            }
        }
    }

    //endregion

    //region Pager Click/LongClick

    override fun firePager(data: ListData, position: Int) {
        // Only Mastodon pager rows do anything on tap; every other row type is ignored.
        MyLog.dd("** ページャ発動, id[${data.id}]")
        when (data.type) {
            // A tap passes false, so the chooser decides whether to ask; a long press on the same
            // row passes true to force the dialog.
            ListData.Type.MST_PAGER -> startMstPager(data.castAs(), position, false)
            else -> {
                // ignore
            }
        }
    }

    private fun startMstPager(
        data: MstPagerListData,
        position: Int,
        forceShowGapPositionDialog: Boolean
    ) {
        val context = requireContext()
        // The pager type is guessed from the pager's own maxId, sinceId and limit range; the log
        // line records those values with the position.
        val pagerType = data.pager.getGuessPagerType()
        logger.dd("maxId[${data.pager.range.maxId}], since[${data.pager.range.sinceId}], limit[${data.pager.range.limit}], pagerType[$pagerType], position[$position/${viewModel.getStatusListSize()}]")

        // リロード中の場合はメッセージを表示して処理しない
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        // True only when the guess is PreviousOrGap and the view model's check of the row after
        // this position against MST_NOTIFICATION passes; that row check alone changes nothing.
        val gapRequest = pagerType == PagerType.PreviousOrGap && viewModel.isNextPositionStatus(position, ListData.Type.MST_NOTIFICATION)
        lifecycleScope.launch(Dispatchers.Main) {
            // Runs on Main because the chooser may show a dialog and suspend until the user
            // answers.
            val chooser = ScrollPosChooser(context)

            // 1 スクロール位置選択ダイアログを表示
            val scrollPosAfterFetch = chooser.getOrSelectByDialog(
                gapRequest,
                pagerType,
                forceShowGapPositionDialog
            ) ?: run {
                // A null answer means the dialog was cancelled: the pager row is left as it was,
                // not marked loading, and nothing is fetched.
                logger.dd("cancel")
                return@launch
            }

            // 2 ローディング状態に
            data.isPagerLoading = true
            // The flag is set first so that the redrawn row shows its loading state.
            notifyPagerItemChanged(position)

            // 3 読み込み開始
            when (paneType) {
                PaneType.MST_REPLY, PaneType.MST_NOTIFICATIONS -> {
                    val fetcher = MastodonNotificationFetcher(this@MstNotificationsFragment)
                    // Fetches the range stored in this pager row, not a fresh pager, and uses the
                    // scroll position the chooser returned.
                    fetcher.fetchAsync(data.pager, scrollPosAfterFetch)
                }
                else -> {}
            }
        }
    }

    //endregion

    //region onClick

    override fun onRecyclerViewItemClickLogic(data: ListData, view: View, position: Int) {
        logger.ii("▼リストタップ [${data.type}], [$position]")
        when (data.type) {
            ListData.Type.MST_NOTIFICATION -> {
                // A notification row without a notification object returns from the whole method,
                // so the tap does nothing.
                onMstNotificationClickLogic(view, data.castAs<MstNotificationListData>().notification ?: return, position)
            }
            else -> super.onRecyclerViewItemClickLogic(data, view, position)
        }
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        logger.dd("button:$buttonFunction")
        return when (buttonFunction) {
            // Only REPLY is taken over here; every other button goes to the parent class.
            BottomToolbarFunction.REPLY -> onClickToolbarReplyButton()
            else -> super.onClickBottomToolbarButton(buttonFunction)
        }
    }

    /**
     * 返信ボタン（TLの再リロード）
     */
    private fun onClickToolbarReplyButton(): Boolean {
        // 返信タブでのみ有効
        return if (paneType == PaneType.MST_REPLY) {
            // In a reply pane the Reply button reloads the timeline; in any other pane it returns
            // false and is not handed on to the parent.
            logger.d("▼onClickToolbarReplyButton: 返信ボタンによるリロード開始")
            doReload()
            true
        } else {
            false
        }
    }

    private fun onMstNotificationClickLogic(view: View, notification: Notification, position: Int) {
        logger.dd("at[$position], [${notification.id}], [${notification.type}]")
        val status = notification.status
        val account = notification.account
        when (notification.type) {
            Notification.Type.Mention              // 自分宛のリプ
            -> {
                if (status == null) {
                    logger.ww("status is null")
                    return
                }
                // The same status is passed as both status arguments of the delegate call.
                mastodonFragmentDelegate.onMstStatusClickLogicIn(view, status, status, account)
            }
            Notification.Type.StatusReference,
            Notification.Type.Reblog,            // STをブースト
            Notification.Type.Favourite,         // STをお気に入り
            Notification.Type.Follow,            // フォローされた
            Notification.Type.EmojiReaction,
            Notification.Type.AdminSignup
            -> {
                // These types all open the same user menu for the account that caused the
                // notification.
                ShowMstUserClickMenuPresenter(this).show(account)
            }
            // A follow request opens the follow request screen for this tab's account.
            Notification.Type.FollowRequest      // フォローリクエストされた
            -> {
                // This throws if the fragment is no longer attached to a FennoRia activity.
                LaunchMstMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN)
                    .showFollowRequests()
            }
            // These types are handled on purpose with no action, so a tap on them does nothing.
            Notification.Type.Status,
            Notification.Type.AdminReport,
            Notification.Type.Update,
            Notification.Type.Poll,
            Notification.Type.Unknown
            -> {
            }
        }
    }

    override fun onRecyclerViewItemLongClickLogic(data: ListData, view: View, position: Int): Boolean {
        // While a multi-touch zoom is in progress, every long press is refused by returning false.
        if (mMultiTouchZoomingFlag) return false
        return when (data.type) {
            ListData.Type.MST_PAGER -> {
                // A long press always shows the scroll position dialog, even when a tap would skip
                // it.
                startMstPager(data.castAs(), position, true)
                true
            }
            ListData.Type.MST_NOTIFICATION -> {
                // A missing notification object returns false, so the long press counts as
                // unhandled.
                onMstNotificationLongClickLogic(view, data.castAs<MstNotificationListData>().notification ?: return false, position)
                true
            }
            else -> {
                super.onRecyclerViewItemLongClickLogic(data, view, position)
            }
        }
    }


    /**
     * Only Mention differs on long press, opening the status menu through the delegate; all other
     * types open the same notification menu.
     */
    private fun onMstNotificationLongClickLogic(view: View, notification: Notification, position: Int) {
        logger.dd("at[$position], [${notification.id}], [${notification.type}]")
        val status = notification.status
        val account = notification.account
        when (notification.type) {
            Notification.Type.Mention              // 自分宛のリプ
            -> {
                if (status == null) {
                    logger.ww("status is null")
                    return
                }
                mastodonFragmentDelegate.onMstStatusLongClickLogic(view, status)
            }
            Notification.Type.Favourite,         // STをお気に入り
            Notification.Type.Follow,            // フォローされた
            Notification.Type.Reblog,            // STをブースト
            Notification.Type.EmojiReaction -> {
                ShowMstNotificationLongClickMenuPresenter(this).show(notification, account)
            }
            Notification.Type.StatusReference,
            Notification.Type.Status,
            Notification.Type.FollowRequest,     // フォローリクエストされた
            Notification.Type.AdminSignup,
            Notification.Type.AdminReport,
            Notification.Type.Update,
            Notification.Type.Poll,
            Notification.Type.Unknown
            -> {
                // Same call as the branch above; the split into two groups changes nothing at run
                // time.
                ShowMstNotificationLongClickMenuPresenter(this).show(notification, account)
            }
        }
    }

    /**
     * Only notification rows react, and only when they carry a status; taps on the quote area of
     * any other row type do nothing.
     */
    override fun onClickQuoteArea(rowData: ListData, position: Int) {
        // MST通知の場合、ステータスを見に行く
        if (rowData.type == ListData.Type.MST_NOTIFICATION) {
            // 通知の場合

            val notification = rowData.castAs<MstNotificationListData>().notification
            val status = notification?.status
            if (status != null) {
                // ステータスがある場合
                val boostedOrOriginal = status.getBoostedStatusOrStatus()
                // Opens, by its id, the status chosen by getBoostedStatusOrStatus rather than
                // always the notification's own status object.
                LaunchMstMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN)
                    .showStatus(boostedOrOriginal.id)
            }
        }
    }

    //endregion
}
