/*
 * Shows a Mastodon timeline, notification list or user list inside the legacy timeline fragment
 * framework, and routes each row gesture to a delegate or presenter according to the row's
 * ListData type. Data comes from two paths. The local DB is loaded first, gated by
 * viewModel.dbLoadState: NotYet allows an initial load, and Done allows a reload, which first
 * resets the state to NotYet. A server fetch then goes through MastodonFetcher, either on
 * pull-to-refresh or when a gap pager row is tapped. Rows live in the shared
 * viewModel.mStatusList, and every change to that list is followed by notifyListDataChanged. The
 * emoji animation timer runs only between onResume and onPause.
 */
package com.fennoria.pf_fediverse.mst_timeline

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fennoria.pf_timeline_fragment_api.ContentWarningSupportFragmentInterface
import com.fennoria.core.DBLoadState
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addItemByAction
import com.fennoria.core_fediverse.FediverseMakeNewPagerUseCase
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.MstUtil
import com.fennoria.core_fediverse.guessPagerType
import com.fennoria.core_fediverse.listdata.MstNotificationListData
import com.fennoria.core_fediverse.listdata.MstPagerListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_fediverse.listdata.MstUserListData
import com.fennoria.core_fediverse.mediaurldispatcher.getRenderMediaEntitiesFromMstStatus
import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.core_fediverse.presenter.ShowMstInstanceInfoPresenter
import com.fennoria.core_fediverse.util.SaveFileDisplayNameFediverseProvider
import com.fennoria.db_api.listdata.FunctionButtonListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.DeckType
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneParam
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.MenuIcon
import com.fennoria.pf_api.MoreEmojiReactionsButtonSupportFragmentInterface
import com.fennoria.pf_core.ShowSelectReloadActionDialogPresenter
import com.fennoria.pf_core.presenter.MuteUserPresenter
import com.fennoria.pf_fediverse.mst_list_edit_dialog.MstListEditDialogFragment
import com.fennoria.pf_fediverse.mst_timeline.fetcher.MastodonFetcher
import com.fennoria.pf_fediverse.mst_timeline.loader.MastodonDBLoader
import com.fennoria.pf_fediverse.mst_timeline.presenter.MstRemoveUserTweetsPresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.MstVoteToPollPresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowMstEmojiReactionMenuPresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowMstLinkAreaLongClickMenuPresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowMstMediaUrlSubMenuPresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.newMstInstanceCompatChecker
import com.fennoria.pf_legacy_timeline.presenter.ShowCommonDebugMenuPresenter
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.MediaDownloadWorker
import com.fennoria.shared_core.util.PagerType
import com.fennoria.shared_core.util.addItem
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.MediaAttachment
import mastodon4j.api.entity.Status
import quickaction.QuickAction
import java.util.Date

/**
 * Adds Mastodon-specific behaviour on top of LegacyTimelineFragment: link cards, quotes, polls,
 * emoji reactions, list menus and DB loading. Where a row is a boost, most handlers act on the
 * boosted status rather than the wrapper.
 */
open class MstTimelineFragment :
    LegacyTimelineFragment(),
    ContentWarningSupportFragmentInterface,
    MoreEmojiReactionsButtonSupportFragmentInterface {

    /**
     * Scoped to this fragment through viewModels(). onCreate links it to pagerFragmentViewModel
     * before any events are set up.
     */
    override val mastodonFragmentViewModel: MastodonFragmentViewModel by viewModels()

    /**
     * Both delegates are created on first use, so `this` and viewModel are only read after the
     * fragment is fully constructed.
     */
    private val legacyMastodonFragmentDelegate by lazy { LegacyMastodonFragmentDelegate(this) }
    private val mastodonFragmentDelegate by lazy { MastodonFragmentDelegate(this, viewModel) }

    //////////////////////////////////////////////////////////////////////////
    // 絵文字リアクションピッカー結果受け取り
    //////////////////////////////////////////////////////////////////////////
    override val emojiReactionPickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Only RESULT_OK is forwarded to the emoji picker delegate; a cancelled or failed
            // picker result is dropped.
            if (it.resultCode == Activity.RESULT_OK) {
                mastodonFragmentViewModel.emojiPickerDelegate.emojiReactionPickerResult(it.data)
            }
        }

    //////////////////////////////////////////////////////////////////////////
    // 絵文字アニメーション
    //////////////////////////////////////////////////////////////////////////
    private val emojiAnimationCoroutine by lazy { EmojiAnimationCoroutine(this) }

    /**
     * Sets of status ids required by the implemented interfaces; as HashSets, adding the same id
     * twice keeps a single entry.
     */
    override val mShowAllReactionsStatusIds = HashSet<String>()
    override val mSpoilerTextOpenedStatusIds = HashSet<String>()

    /**
     * Hands the adapter's full item list to the delegate, so the delegate can resolve the tapped
     * row from position. Nothing happens if no adapter is attached yet.
     */
    override fun onTextViewSingleTapURL(url: String, position: Int) {

        logger.dd { "url[$url], position[$position]" }

        // 獲得対象データ取得
        val adapter = mAdapter
        if (adapter == null) {
            logger.ee("adapter is null")
            return
        }
        val items = adapter.items

        // テキスト内リンク単タップの可能性
        legacyMastodonFragmentDelegate.onTextViewSingleTapURL(url, position, items)
    }

    /**
     * A link card tap is first offered to openMastodonFlavorUrl, which handles status and account
     * links in the app. The external browser opens only when that returns false. Rows other than
     * MST_STATUS are just logged.
     */
    override fun onClickLinkArea(rowData: ListData, position: Int) {
        if (rowData.type == ListData.Type.MST_STATUS) {
            val status = rowData.castAs(MstStatusListData::class.java).status
            if (status != null) {
                // リンクカードがタップされた -> URLを開く
                var statusTmp = status
                // For a boost, the card belongs to the boosted status, so it is read from there.
                statusTmp = statusTmp.getBoostedStatusOrStatus()
                val card = statusTmp.card
                if (card == null) {
                    logger.ee("card なし[$position]")
                    return
                }
                val urlString = card.url
                val urlUri = Uri.parse(urlString)
                if (openMastodonFlavorUrl(urlUri, urlString)) {
                    return
                }
                logger.dd { "url[$urlString]" }
                fennoRiaActivity?.openExternalBrowser(urlString)
                return
            } else {
                logger.ee("status 不明[$position]")
                return
            }
        }
        logger.ee("対象外[$position][${rowData.type}]")
    }

    /**
     * Returns false when the status or its card is missing, and true when the long-click menu is
     * shown. Rows of any other type also return true, without showing anything.
     */
    override fun onLongClickLinkArea(rowData: ListData, position: Int): Boolean {
        if (rowData.type == ListData.Type.MST_STATUS) {
            val status = rowData.castAs(MstStatusListData::class.java).status
            if (status != null) {
                // リンクカードが長タップされた -> ロングクリックメニュー表示
                var statusTmp = status
                statusTmp = statusTmp.getBoostedStatusOrStatus()
                val card = statusTmp.card
                if (card == null) {
                    logger.ee("card なし[$position]")
                    return false
                }
                val urlString = card.url
                logger.dd { "url[$urlString]" }
                ShowMstLinkAreaLongClickMenuPresenter(this).show(card, urlString)
                return true
            } else {
                logger.ee("status 不明[$position]")
                return false
            }
        }
        return true
    }

    /**
     * Opens the quote of the boosted-or-own status as a status screen. Rows without a quote, or
     * rows of another type, are ignored; fennoRiaActivity!! throws if the fragment is no longer
     * attached to its activity.
     */
    override fun onClickQuoteArea(rowData: ListData, position: Int) {
        if (rowData.type == ListData.Type.MST_STATUS) {
            val status = rowData.castAs(MstStatusListData::class.java).status
            if (status != null) {
                val quoteSatus = status.getBoostedStatusOrStatus().quote
                if (quoteSatus != null) {
                    LaunchMstMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showStatus(quoteSatus.id)
                }
            }
        }
    }

    override fun onClickReplyThumbnail(rowData: ListData, position: Int) {
        // Unimplemented
    }

    override fun onClickThumbnail(rowData: ListData, position: Int) {
        legacyMastodonFragmentDelegate.onClickThumbnail(rowData)
    }

    override fun onLongClickThumbnail(rowData: ListData, position: Int): Boolean {
        return legacyMastodonFragmentDelegate.onLongClickThumbnail(rowData)
    }

    /**
     * Takes the status from a status row or from a notification's status. subPosition indexes the
     * rendered media entity list, so with 2 entities a subPosition of 2 shows nothing. The method
     * always returns true, so the long click counts as consumed even when no menu appears.
     */
    override fun onLongClickPicture(data: ListData, position: Int, subPosition: Int): Boolean {
        logger.dd { "$position, $subPosition, ${data.type}" }

        val status = when (data.type) {
            ListData.Type.MST_STATUS -> {
                data.castAs(MstStatusListData::class.java).status
            }
            ListData.Type.MST_NOTIFICATION -> {
                val notification = data.castAs(MstNotificationListData::class.java).notification
                notification?.status
            }
            else -> null
        }
        if (status != null) {
            val entities = mediaUrlDispatcher.getRenderMediaEntitiesFromMstStatus(status)
            if (subPosition < entities.size) {
                ShowMstMediaUrlSubMenuPresenter(this).show(status, entities[subPosition].url)
            }
        }

        return true
    }

    /**
     * Status and user rows go to the legacy delegate. Of the remaining types, only pager and
     * function-button rows do anything, through firePager.
     */
    override fun onRecyclerViewItemClickLogic(data: ListData, view: View, position: Int) {
        logger.ii("▼リストタップ [${data.type}], [$position]")

        when (data.type) {
            ListData.Type.MST_STATUS -> {
                legacyMastodonFragmentDelegate.onMstStatusClickLogic(data, view)
            }
            ListData.Type.MST_USER -> {
                legacyMastodonFragmentDelegate.onMstUserClickLogic(data)
            }
            else -> {
                if (data.type.isPagerOrFunctionButton()) {
                    firePager(data, position)
                }
            }
        }
    }

    /**
     * Toggles the content warning for this row id, redraws only that row, and pauses emoji
     * animation for a while, presumably so the changed row is not repainted mid-animation.
     */
    override fun onRecyclerViewSpoilerButtonClickLogic(data: ListData, position: Int) {
        logger.ii("▼CWボタンクリック[${data.type}], [$position]")
        flipSpoilerStatus(data.id)
        mAdapter?.notifyItemChanged(position)
        viewModel.stopAnimationSomeSeconds()
    }

    /**
     * While a multi-touch zoom is in progress this returns false, so a pinch is not taken as a
     * long click. A pager row long-press starts the same pager with profileTabOrigin set to true.
     * Unknown row types open the debug menu, but only in debug mode.
     */
    override fun onRecyclerViewItemLongClickLogic(data: ListData, view: View, position: Int): Boolean {
        if (mMultiTouchZoomingFlag) {
            return false
        }
        var consumed = false
        when (data.type) {
            ListData.Type.MST_STATUS -> {
                consumed = legacyMastodonFragmentDelegate.onMstStatusLongClickLogic(
                    view,
                    data.castAs(MstStatusListData::class.java).status
                )
            }
            ListData.Type.MST_USER -> {
                consumed = legacyMastodonFragmentDelegate.onMstUserLongClickLogic((data as MstUserListData).user)
            }
            ListData.Type.MST_PAGER -> {
                startMstPager(data.castAs(MstPagerListData::class.java), position, true)
                consumed = true
            }
            else -> {
                if (TkConfig.debugMode) {
                    ShowCommonDebugMenuPresenter(this).showDebugMenu(data)
                    return true
                }
            }
        }
        return consumed
    }

    /**
     * Pull-to-refresh fetch. It is refused while another pager job runs, and in that case the
     * refresh spinner is stopped. Inside the coroutine, the local timeline is blocked on servers
     * without one. A pager is then built from the pane settings and the rows already in the list,
     * all statuses are marked read, and the fetch starts for panes that support refresh.
     */
    private fun doLoadMstStatus() {
        pagerFragmentViewModel.apply {
            if (showToastIfCurrentJobRunning()) {
                setSwipeRefreshLayoutRefreshing(false)
                return
            }
        }
        // Runs in the fragment's own coroutineContext, so the guard and the fetch follow the
        // fragment's coroutine lifetime.
        launch(coroutineContext) {
            if (paneType == PaneType.MST_LOCAL_TIMELINE) {
                val mstInstanceCompatChecker = newMstInstanceCompatChecker()
                if (mstInstanceCompatChecker.hasLocalTimeline().not()) {
                    logger.ii("fedibird ではローカルがないのでガードする")
                    setSwipeRefreshLayoutRefreshing(false)
                    // データリセット
                    viewModel.mStatusList.clear()
                    viewModel.mStatusList.add(
                        SimpleLabelListData("fedibird にはローカルタイムラインがありません", -1L)
                    )
                    viewModel.notifyListDataChanged()
                    return@launch
                }
            }

            // タブ種別からNewPagerを生成
            val pager: MstPager = FediverseMakeNewPagerUseCase(logger)
                .makeNewPagerForMastodon(paneInfo, viewModel.mStatusList, tabAccountIdWIN)

            // ステータスをすべて既読にする
            viewModel.setAllStatusRead()

            // The scroll behaviour after new posts arrive comes from user configuration, not from
            // the pane type.
            val type = TPConfig.scrollPosTypeForNewFetch.toScrollPosType
            logger.dd { "start" }
            if (isRefreshSupportedPaneType(paneType)) {
                MastodonFetcher(this@MstTimelineFragment).fetchAsync(pager, type)
            } else {
                logger.ee("未サポートです")
                setSwipeRefreshLayoutRefreshing(false)
            }

        }
    }


    /**
     * onRefresh and doLoadMstStatus both run the same pane-type check, so a call to
     * doLoadMstStatus from elsewhere is still guarded.
     */
    override fun onRefresh() {
        logger.dd { "" }
        if (isRefreshSupportedPaneType(paneType)) {
            doLoadMstStatus()
        } else {
            logger.ee("未サポートです")
        }
    }

    /**
     * Allowlist of pane types whose rows are stored locally and can be loaded from the DB. Any
     * other type, including MST_USER_PINNED_TOOTS, returns false.
     */
    private fun isDBLoadSupportedPaneType(paneType: PaneType): Boolean {
        return when (paneType) {
            PaneType.MST_PUBLIC_TIMELINE,
            PaneType.MST_NOTIFICATIONS,
            PaneType.MST_USER_TOOTS,
            PaneType.MST_FAVORITE,
            PaneType.MST_REPLY,
            PaneType.MST_PERSONAL_TIMELINE,
            PaneType.MST_HOME_TIMELINE,
            PaneType.MST_LOCAL_TIMELINE,
            PaneType.MST_BOOKMARK,
            PaneType.MST_LIST,
            PaneType.MST_DM_THREAD_LIST,
            PaneType.MST_EMOJI_REACTIONS,
            PaneType.MST_SEARCH -> true
            else -> false
        }
    }
    /**
     * Matches on the enum's ordinal position, not on named constants, so adding or reordering
     * PaneType entries changes which panes are treated as refreshable.
     */
    internal fun isRefreshSupportedPaneType(paneType: PaneType): Boolean {
        // PaneType の ordinal で判定する
        return when (paneType.ordinal) {
            39, 42, 43, 45, 46, 51, 52, 53, 54, 76 -> true
            else -> false
        }
    }

    /**
     * super.onCreate runs first so the base fragment's view models exist before
     * mastodonFragmentViewModel is wired to pagerFragmentViewModel.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.dd("■", "start")

        mastodonFragmentViewModel.onCreate(pagerFragmentViewModel)

        logger.dd("■", viewModel.logDumpText)
    }

    /**
     * Every observer here is bound to viewLifecycleOwner, so it is removed together with the view
     * and registered again when the view is recreated. The favorite-removal observer applies only
     * to the user's own favorites, where screenName is null, and the member-removal observer only
     * to list-member panes.
     */
    override fun setViewModelEvents() {
        super.setViewModelEvents()

        //////////////////////////////////////////////////////////////////////////
        // ViewModel のイベント設定
        //////////////////////////////////////////////////////////////////////////

        // データ削除通知を受け取る
        if (paneType == PaneType.MST_FAVORITE && paneInfo.param.screenName == null) {
            mainActivityViewModel.favoriteDataRemoved.observe(
                viewLifecycleOwner,
                "MST_FAVORITE",
                { statusId ->
                    logger.dd { "お気に入り削除通知[$statusId]" }
                    // Removes only rows whose type and id both match. The adapter is notified only
                    // when at least one row was removed, which avoids a redraw for ids not shown
                    // in this pane.
                    val removedItems = viewModel.statusListOperator.removeListData {
                        it.type == ListData.Type.MST_STATUS && it.id == statusId
                    }
                    if (removedItems.any()) {
                        viewModel.notifyListDataChanged()
                        logger.dd { "removed[$statusId]" }
                    }
                }
            )
        }

        // データ削除通知を受け取る
        if (paneType == PaneType.MST_LIST_MEMBER) {
            mainActivityViewModel.listMemberRemoved.observe(
                viewLifecycleOwner,
                "MST_LIST_MEMBER",
                { userId ->
                    logger.dd { "リストメンバーの削除通知[$userId]" }
                    val removedItems = viewModel.statusListOperator.removeListData {
                        it.type == ListData.Type.MST_USER && it.id == userId
                    }
                    if (removedItems.any()) {
                        viewModel.notifyListDataChanged()
                    }
                }
            )
        }

        // 強制リロード要求
        pagerFragmentViewModel.doForceReloadEvent.observe(
            viewLifecycleOwner,
            {
                // リロード方法選択ダイアログを表示
                val message = ShowSelectReloadActionDialogPresenter(this)
                // The first callback performs a normal toolbar update; the second performs a
                // forced reload. The same dialog opens after an unblock through
                // onAfterDestroyBlockUser.
                message.showDialog(
                    {
                        onClickToolbarUpdateButton()
                    },
                    {
                        // 強制リロード
                        doForceReload()
                    }
                )
            }
        )

        // ユーザー情報の更新
        viewModel.updatedUserIds.observe(
            viewLifecycleOwner,
            { userIds: List<String>? ->
                logger.dd { "updatedUserIds userIds[${userIds?.size}]" }
                // Passing mAdapter lets the shared delegate refresh the rows for these user ids;
                // userIds may be null.
                sharedTimelineFragmentDelegate.onUpdatedUserIds(userIds, mAdapter)
            }
        )

        // repeatOnLifecycle cancels the collection whenever the view drops below RESUMED and
        // starts it again on each resume.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                collectResumedEvents()
            }
        }

        // ミュート・ブロック
        logger.dd { "userMuteStatusChanged.collect" }
        viewLifecycleOwner.lifecycleScope.launch {
            // Collected from CREATED onward, so mute and block changes also apply while the
            // fragment is paused.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                collectUserMuteStatusChanged()
            }
        }
    }

    override fun addMainOtherMenuItems(ab: IconAlertDialogBuilder) {
        // その他メニュー(Mastodon)
        mastodonFragmentViewModel.addMainOtherMenuItems(ab, this)
    }


    /**
     * Only MST_LIST panes get the list-edit entry. The dialog reports cancellation with a null
     * title, and any other result is passed on to the view model together with the optional deck
     * info.
     */
    override fun addHomeTabConfigMenuItems(ab: IconAlertDialogBuilder, pi: PaneInfo) {
        when (pi.type) {
            PaneType.MST_LIST -> {
                ab.addMenu(MenuIcon(TPIcons.editList), R.string.menu_list_edit) {
                    // [MST_LIST] リストを編集
                    MstListEditDialogFragment.show(
                        this,
                        pi.param.listIdAsString,
                        tabAccountIdWIN
                    ) { newTitle: String?, deckInfo: String? ->
                        if (newTitle == null) {
                            // cancelled
                            logger.ii("キャンセル")
                            return@show
                        }

                        logger.dd { "編集完了: $newTitle, $deckInfo" }

                        // データ更新
                        mastodonFragmentViewModel.reflectEditedList(mainActivityViewModel, newTitle, deckInfo)
                    }
                }
            }
            else -> {
                // nop
            }
        }
    }


    /**
     * Only shown when a user's posts pane includes replies. It opens a posts-only timeline for the
     * same user; screenNameWIN!! throws if the pane has no screen name.
     */
    override fun addCommonTabConfigMenuItems(ab: IconAlertDialogBuilder, pi: PaneInfo) {
        if (pi.type == PaneType.MST_USER_TOOTS) {
            if (pi.param.userTweetMode == PaneParam.UserTweetMode.TweetsWithReplies) {
                // [MST_USER_TOOTS, TweetsWithReplies] 自身のツイートのみ表示を追加
                ab.addMenu(MenuIcon(TPIcons.excludeReplies), R.string.menu_user_posts_only) {
                    LaunchMstMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showUserOnlyTimeline(
                        pi.param.userId,
                        pi.param.screenNameWIN!!,
                        isRetweetDisabled()
                    )
                }
            }
        }
    }

    /**
     * Logs the button and returns whatever the base class returns; it adds no handling of its own.
     */
    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        logger.dd { "button:$buttonFunction" }

        return super.onClickBottomToolbarButton(buttonFunction)
    }

    /**
     * A vote tap can come from a status row or from a notification that carries a status. Both go
     * through the same poll checks.
     */
    override fun onClickVoteArea(rowData: ListData, position: Int) {
        if (rowData.type == ListData.Type.MST_STATUS) {
            val status = rowData.castAs(MstStatusListData::class.java).status
            if (status != null) {
                // 投票ボタンがタップされた
                if (onClickVoteAreaStatus(status)) return
            }
        }
        if (rowData.type == ListData.Type.MST_NOTIFICATION) {
            val notification = rowData.castAs(MstNotificationListData::class.java).notification
            val status = notification?.status
            if (status != null) {
                // 投票ボタンがタップされた
                if (onClickVoteAreaStatus(status)) return
            }
        }
    }

    /**
     * Decides whether a vote dialog can be shown for the boosted-or-own status. With no poll it
     * returns true at once. An expired poll, an unparsable or past expiresAt, or a poll already
     * voted on returns false with no dialog. For example, expiresAt one minute in the past fails
     * the after(Date()) check. When every check passes, the dialog opens and the method still
     * returns false.
     */
    private fun onClickVoteAreaStatus(status: Status): Boolean {
        // ブースト対応
        val boostedStatusOrStatus = status.getBoostedStatusOrStatus()

        // Pollチェック
        val poll = boostedStatusOrStatus.poll ?: return true
        if (poll.expired) {
            return false
        }
        if (poll.expiresAt != null) {
            val expires = Mastodon4jUtil.parseDate(poll.expiresAt!!)
            if (expires == null || expires.after(Date()).not()) {
                // 日付不明 or 過去
                return false
            }
        }
        if (poll.voted) {
            return false
        }

        // Receives both the row's original status and the boosted one, so the presenter can act on
        // the poll while still knowing which row was tapped.
        MstVoteToPollPresenter(this).showSelectionDialog(status, boostedStatusOrStatus)
        return false
    }

    /**
     * Forwards the picker result unchanged; the target status id and the reload target id can
     * differ, for example for a boost row.
     */
    override fun onEmojiPickerSelected(
        selectedEmoji: String,
        animatedImageAvailable: Boolean,
        emojiReactionTargetStatusId: String,
        emojiReactionReloadTargetId: String
    ) {
        mastodonFragmentDelegate.onEmojiPickerSelected(
            selectedEmoji,
            animatedImageAvailable,
            emojiReactionTargetStatusId,
            emojiReactionReloadTargetId
        )
    }

    /**
     * Builds the options menu. Instance info is offered only on HOME and local-timeline decks,
     * using the tab's instance or, failing that, the main account's instance, and it is skipped
     * when both are null. Add-to-home is offered only for the local timeline. List panes get
     * entries to show members and to add the list to the home tab.
     */
    override fun addMainOptionMenuItems(qa: QuickAction, deckType: DeckType) {
        // Homeタブ or ローカルタイムライン
        if (deckType == DeckType.HOME || deckType == DeckType.MST_LOCAL_TIMELINE) {
            // インスタンス情報
            val instanceName = paneInfo.tabAccountInstanceName
                ?: mainActivityViewModel.accountProvider.mainAccountInstanceName
            logger.dd { "instanceName[$instanceName]" }
            if (instanceName != null) {
                qa.addItem(requireContext(), getString(R.string.menu_instance_info), TPIcons.instanceInfo) {
                    ShowMstInstanceInfoPresenter(
                        fennoRiaActivity!!,
                        logger,
                        fennoRiaActivity!!.accountProvider
                    ).show(instanceName)
                }
            }
        }

        // ローカルタイムライン
        if (deckType == DeckType.MST_LOCAL_TIMELINE) {
            // Adds the local timeline of the instance taken from the launching intent's account,
            // which is not necessarily this tab's account.
            qa.addItemByAction(requireContext(), MenuActionType.AddToHomeTab) {
                mainUseCaseProvider.getAddHomeTabUseCase(requireActivity())
                    .addMstLocalTimelineToTop(mainActivityViewModel.intentData.accountIdWINFromIntent.instanceName)
            }
        }

        // Listタブ
        when (paneInfo.type) {
            PaneType.MST_LIST -> {

                // リストメンバー表示ボタン
                qa.addItemByAction(
                    requireContext(),
                    MenuActionType.ShowListMember,
                    clickAction = {
                        LaunchMstMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showListMember(
                            paneInfo.param.listIdAsLong,
                            paneInfo.param.listName
                        )
                    }
                )

                // Read into locals before the lambdas are built, so both click actions use the
                // list id and name as they were when the menu was created.
                val paneInfoParamListIdAsLong = paneInfo.param.listIdAsLong
                val paneInfoParamListName = paneInfo.param.listName

                // The add-to-home entry is offered only when the list name is known.
                paneInfoParamListName?.let {
                    // ホームタブに追加(簡易版)
                    qa.addItemByAction(
                        requireContext(),
                        MenuActionType.AddListToHomeTab,
                        clickAction = {
                            // 追加する
                            mainUseCaseProvider.getAddHomeTabUseCase(requireActivity())
                                .addMstListToHome(
                                    paneInfoParamListIdAsLong,
                                    paneInfoParamListName,
                                    AccountIdWIN.DEFAULT,
                                    tabAccountIdWIN
                                )
                        },
                        longClickAction = {
                            logger.dd { "onLongClick: ホームタブに追加" }

                            // クイックアクションを閉じる
                            qa.dismiss()

                            // アカウント選択ダイアログを表示し、選択された場合に追加する
                            mainUseCaseProvider.showAccountSelectDialog(
                                requireActivity(),
                                tabAccountIdWIN,
                                ServiceType.Mastodon
                            ) { account: TPAccount ->
                                // 追加する
                                mainUseCaseProvider.getAddHomeTabUseCase(requireActivity())
                                    .addMstListToHome(
                                        paneInfoParamListIdAsLong,
                                        paneInfoParamListName,
                                        account.accountIdWIN,
                                        tabAccountIdWIN
                                    )
                            }
                        }
                    )
                }
            }
            else -> {
                // この fragment では何も無し
            }
        }
    }

    /**
     * A null url or an out-of-range position skips the status check and goes straight to the base
     * handler. Emoji-reaction direct-action links on status rows open the reaction menu. Such a
     * link returns without calling super even when statusId or emojiName is missing or does not
     * parse.
     */
    override fun onTextViewLongTapURL(urlString: String?, position: Int) {
        urlString ?: return
        val parsedUrl = Uri.parse(urlString)

        val adapter = mAdapter ?: run {
            logger.ee("adapter is null")
            return
        }
        val items = adapter.items
        if (position >= 0 && position < items.size) {
            val item = items[position]
            logger.dd { "$position, type[${item.type}]" }
            val status = if (item.type == ListData.Type.MST_STATUS) {
                item.castAs(MstStatusListData::class.java).status
            } else null
            if (status != null) {
                logger.dd { "$urlString for status" }
                val statusOfLongTappedUrl = status.getBoostedStatusOrStatus()
                if (urlString.startsWith("https://www.app.example/emoji-reaction-direct-action/")) {
                    // 絵文字リアクション直リンクウィンドウ表示要求
                    val statusId = parsedUrl.getQueryParameter("statusId")?.toLongOrNull()
                    val emojiName = parsedUrl.getQueryParameter("emojiName")
                    if (statusId != null && emojiName != null) {
                        // 絵文字リンクアクションメニュー表示
                        logger.dd { "絵文字リアクションアクションメニュー表示: $emojiName" }
                        // runBlocking waits for the suspend call showEmojiReactionMenu to finish
                        // before the method returns; item.id identifies the row to reload
                        // afterwards.
                        runBlocking {
                            val presenter = ShowMstEmojiReactionMenuPresenter(this@MstTimelineFragment, viewModel)
                            presenter.showEmojiReactionMenu(statusOfLongTappedUrl, true, item.id)
                        }
                    }
                    return
                }
            }
        }
        super.onTextViewLongTapURL(urlString, position)
    }

    /**
     * Called both from row taps and from onRecyclerViewItemClickLogic. Row types other than pager
     * and function button are ignored.
     */
    override fun firePager(data: ListData, position: Int) {
        logger.dd { "** ページャ発動, id[${data.id}]" }

        when (data.type) {
            ListData.Type.MST_PAGER -> startMstPager(data.castAs(MstPagerListData::class.java), position, false)
            ListData.Type.FUNCTION_BUTTON -> treatFunctionButton(data.castAs(FunctionButtonListData::class.java))
            else -> {}
        }
    }

    /**
     * Only PreviousOrGap pagers fetch; they use the gap-fetch scroll setting from configuration.
     * Any other pager type returns without fetching. The running-job check happens before the
     * coroutine is launched, so a second tap during a fetch only shows a toast. The fetch itself
     * runs on Dispatchers.Default.
     */
    private fun startMstPager(item: MstPagerListData, position: Int, profileTabOrigin: Boolean) {
        // ページャ処理 prepare
        val context = requireContext()
        val pager = item.pager
        val pagerType = pager.guessPagerType
        logger.dd { "maxId[${pager.range.maxId}], since[${pager.range.sinceId}], limit[${pager.range.limit}], pagerType[$pagerType], position[$position/${viewModel.statusListSize}]" }
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }
        val isNextPositionStatus = (pagerType == PagerType.PreviousOrGap
                && viewModel.isNextPositionStatus(position, ListData.Type.MST_STATUS))

        lifecycleScope.launch(Dispatchers.Default) {
            when (pagerType) {
                PagerType.PreviousOrGap -> {
                    MastodonFetcher(this@MstTimelineFragment)
                        .fetchAsync(pager, TPConfig.scrollPosTypeForGapFetch.toScrollPosType)
                }
                else -> {
                    logger.dd { "フェッチ対象なし, 永久ループ防止のためNoop" }
                    return@launch
                }
            }
        }
    }

    /**
     * Dispatches a function-button row by its type.
     */
    private fun treatFunctionButton(item: FunctionButtonListData) {
        logger.dd { "data[${item.functionButtonType}]" }

        when (item.functionButtonType) {
            FunctionButtonListData.FunctionButtonType.UNMUTE_THIS_USER -> {
                // Needs the pane's screenNameWIN; without it, the unmute confirmation is not
                // shown.
                paneInfo.param.screenNameWIN?.let { userName ->
                    MuteUserPresenter(this).confirmMastodonOrMisskeyUserMute(userName)
                }
            }
            FunctionButtonListData.FunctionButtonType.SEARCH_AROUND_TWEETS -> {
            }
            FunctionButtonListData.FunctionButtonType.BS_SEARCH_MORE -> {
            }
            FunctionButtonListData.FunctionButtonType.MKY_ANNOUNCEMENT_READ -> {
            }
            FunctionButtonListData.FunctionButtonType.OPEN_OFFICIAL_APP -> {

            }
        }
    }

    /**
     * Reloads from the DB only when the previous load finished (state Done). The state is reset to
     * NotYet synchronously, before launching, so a second call made meanwhile is refused. Inside
     * the coroutine, only the Mastodon loader type replaces the list, and only for DB-storable
     * panes.
     */
    override fun reloadStatusList() {
        logger.dd { "start" }

        if (viewModel.dbLoadState.state != DBLoadState.State.Done) {
            logger.ii("cancel by DBLoader Running [${viewModel.dbLoadState}]")
            return
        }
        logger.dd { "DBLoader state OK: [${viewModel.dbLoadState}]" }

        viewModel.dbLoadState.setNotYet()

        coroutineTarget.launch {
            if (paneInfo.isDBStorableType) {
                logger.dd { "DBLoader開始, dbLoadState[${viewModel.dbLoadState}]" }

                when (guessDBLoaderTypeByPaneType) {
                    LegacyTimelineFragment.DBLoaderType.Mastodon -> {
                        MastodonDBLoader(this@MstTimelineFragment).loadAndReplaceAsync()
                    }
                    else -> {
                        logger.dd { "対象外[$paneType]" }
                    }
                }
            }
        }

        logger.dd { "done" }
    }

    /**
     * Starts the first DB load only while the state is still NotYet, so it cannot run twice. The
     * load runs only for DB-storable panes that are also on the DB-load allowlist.
     */
    override fun doStartInitialDBLoader() {
        // 対応している種別ならDBロード開始
        logger.dd { "start" }

        if (viewModel.dbLoadState.state != DBLoadState.State.NotYet) {
            logger.dd { "cancel by DBLoader Running [${viewModel.dbLoadState}]" }
            return
        }

        if (paneInfo.isDBStorableType) {
            // DB Storableタブ種別なので、非同期でDBデータを読み込む
            coroutineTarget.launch {
                logger.dd { "DBLoader開始, dbLoadState[${viewModel.dbLoadState}]" }
                if (isDBLoadSupportedPaneType(paneType)) {
                    MastodonDBLoader(this@MstTimelineFragment).loadDbAsync()
                } else {
                    logger.dd { "DBロード対象外なのでロードしない[${paneType}]" }
                }
            }
        }
    }

    /**
     * Filters by pane type before delegating. A search pane loads only when it is a pinned search
     * tab, pinned toots never load, and any other type must be on the DB-load allowlist. The
     * shared delegate then decides from dbLoadState when to call doStartInitialDBLoader.
     */
    override fun startInitialDBLoader() {
        logger.dd { "start" }

        when (paneType) {
            PaneType.MST_SEARCH -> {
                // タブ化した検索タブ
                if (isPinnedSearchTab()) {
                    logger.dd { "タブ化した検索タブなのでDBロードする" }
                } else {
                    logger.dd { "タブ化した検索タブやユーザーTLではないのでDBロードしない: deckType[${mainActivityViewModel.intentData.deckType}]" }
                    return
                }
            }
            PaneType.MST_USER_PINNED_TOOTS -> {
                logger.dd { "固定された投稿なのでDBロードしない" }
                return
            }
            else -> {
                // サポートしている種別なら以下でDBロード、非対応種別なら何もしない
                if (isDBLoadSupportedPaneType(paneType).not()) {
                    logger.dd { "対象外なのでロードしない[${paneType}]" }
                    return
                }
                logger.dd { "サポートしている種別なのでロード開始" }
            }
        }

        sharedTimelineFragmentDelegate.startInitialDBLoader(viewModel.dbLoadState) {
            doStartInitialDBLoader()
        }
    }

    /**
     * Removes the blocked user's posts from the loaded rows, then notifies the adapter once for
     * the whole removal.
     */
    fun onAfterBlockUser(user: Account) {
        // user のツイートを表示させない
        MstRemoveUserTweetsPresenter(this, viewModel).remove(user)
        viewModel.notifyListDataChanged()
    }

    /**
     * Fires doForceReloadEvent, which the observer in setViewModelEvents turns into the
     * reload-method dialog.
     */
    fun onAfterDestroyBlockUser(user: Account) {
        // TLリロード
        pagerFragmentViewModel.doForceReloadEvent.call()
    }

    /**
     * Runs only after the storage permission check passes. The attachment is found by exact URL
     * match. Its index goes into the saved file name, and is -1 when nothing matches. For example,
     * a URL equal to the second attachment's URL gives index 1. Video attachments use the video
     * download worker; everything else, including an unmatched URL, is saved as an image.
     */
    fun saveImageOrVideoWithCheck(imageUrl: String, status: Status) {
        executeWithExternalStoragePermissionCheck {
            val attachment = status.mediaAttachments?.find { it.url == imageUrl }
            val index = status.mediaAttachments?.indexOfFirst { it.url == imageUrl } ?: -1
            val displayName = SaveFileDisplayNameFediverseProvider
                .createDisplayNameOfToot(status, tabAccountIdWIN.instanceName, index)
            if (attachment?.type == MediaAttachment.Type.Video.value) {
                MediaDownloadWorker.startVideoDownload(requireActivity(), logger, attachment.url, null, displayName)
            } else {
                MediaDownloadWorker.startImageDownload(requireActivity(), logger, imageUrl, displayName)
            }
        }
    }

    /**
     * The animation timer runs only while the fragment is resumed, matching the stop in onPause.
     */
    override fun onResume() {
        super.onResume()

        // アニメーション開始
        emojiAnimationCoroutine.startAnimationTimer()
    }

    override fun onPause() {
        super.onPause()

        // アニメーション終了
        emojiAnimationCoroutine.stopAnimationTimer()
    }

    fun openMastodonFlavorUrl(uri: Uri, url: String): Boolean {
        val instance = mainActivityViewModel.currentTabAccountIdWIN.instanceName
        logger.dd { "path: [${uri.path}]" }
        val host = uri.host ?: run {
            logger.ww("host is null")
            return false
        }

        // 特定サーバだけ処理対象外
        val ignoreServerHostList = listOf("mixi.social")
        // Matches by suffix, so subdomains of an excluded host are excluded too.
        ignoreServerHostList.forEach {
            if (host.endsWith(it)) {
                return false
            }
        }

        // /@acct/{statusId} 対応
        val statusId = MstUtil.extractStatusIdFromPath(uri)
        if (statusId != null) {
            logger.dd { "path: [${uri.path}], statusId[$statusId]" }

            if (url.startsWith("https://$instance/")) {
                LaunchMstMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showStatus(statusId)
            } else {
                LaunchMstMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showSearch(url, url)
            }
            return true
        }

        // /@acct 対応
        val accountName = MstUtil.extractAccountNameFromPath(uri)
        if (accountName != null) {
            logger.dd { "path: [${uri.path}], accountName[$accountName]" }
            // Bound to the view lifecycle, so the account lookup is cancelled if the view is
            // destroyed before it completes.
            viewLifecycleOwner.lifecycleScope.launch {
                openMastodonAccountUrl(accountName, uri, this@MstTimelineFragment, url)
            }
            return true
        }

        return false
    }
}
