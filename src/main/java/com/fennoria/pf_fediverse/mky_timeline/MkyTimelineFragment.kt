/*
 * Shows one pane's timeline of notes, favorites, user reactions, users and pager rows, and sends
 * taps, long taps, menu picks and picker results to the delegate, view models and presenters. Rows
 * come in two ways. Stored rows load through startInitialDBLoader, then
 * sharedTimelineFragmentDelegate, then doStartInitialDBLoader, then MisskeyDBLoader. Network rows
 * load through onRefresh or the reload dialog, then doLoadWithDirection, then doLoadMkyStatus,
 * then MisskeyFetcher. viewModel.dbLoadState orders the DB paths: the first load starts only from
 * NotYet, and a reload starts only from Done. Events observed in setViewModelEvents remove rows
 * from the shared list and redraw it only when something was removed.
 */
package com.fennoria.pf_fediverse.mky_timeline

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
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
import com.fennoria.core_fediverse.MisskeyFetcherDirection
import com.fennoria.core_fediverse.guessRenderMediaType
import com.fennoria.db_api.listdata.MkyFavoriteListData
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.db_api.listdata.MkyPagerListData
import com.fennoria.db_api.listdata.MkyUserListData
import com.fennoria.db_api.listdata.MkyUserReactionListData
import com.fennoria.core_fediverse.mediaurldispatcher.getRenderMediaEntitiesFromMkyNote
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.core.presenter.ShowMkyServerInfoPresenter
import com.fennoria.core_fediverse.repository.MkyServerInfoRepository
import com.fennoria.core_fediverse.util.SaveFileDisplayNameFediverseProvider
import com.fennoria.core_fediverse.util.getGuessPagerType
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.ListData.Type
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.DeckType
import com.fennoria.domain.FuncColor
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneParam
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.MenuIcon
import com.fennoria.pf_api.MoreEmojiReactionsButtonSupportFragmentInterface
import com.fennoria.pf_core.ShowSelectReloadActionDialogPresenter
import com.fennoria.pf_fediverse.mky_list_edit_dialog.MkyListEditDialogFragment
import com.fennoria.pf_fediverse.mky_timeline.fetcher.MisskeyFetcher
import com.fennoria.pf_fediverse.mky_timeline.loader.MisskeyDBLoader
import com.fennoria.pf_fediverse.mky_timeline.presenter.MkyRemoveUserNotesPresenter
import com.fennoria.pf_fediverse.mky_timeline.presenter.MkyVoteToPollPresenter
import com.fennoria.pf_fediverse.mky_timeline.presenter.ShowMkyEmojiReactionDirectActionConfirmDialogPresenter
import com.fennoria.pf_fediverse.mky_timeline.presenter.ShowMkyEmojiReactionMenuPresenter
import com.fennoria.pf_fediverse.mky_timeline.presenter.ShowMkyMediaUrlSubMenuPresenter
import com.fennoria.pf_fediverse.mst_timeline.EmojiAnimationCoroutine
import com.fennoria.pf_legacy_timeline.presenter.ShowCommonDebugMenuPresenter
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.public_resource.PublicResourceIds
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.MediaDownloadWorker
import com.fennoria.shared_core.util.PagerType
import com.fennoria.shared_core.util.addItem
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import misskey4j.entity.Note
import misskey4j.entity.User
import quickaction.QuickAction
import java.util.Date
import java.util.HashSet

/**
 * Open so that subclasses can override startMkyPager. The two id sets below are the per-fragment
 * state behind the content-warning and reactions interfaces it implements.
 */
open class MkyTimelineFragment :
    LegacyTimelineFragment(),
    ContentWarningSupportFragmentInterface,
    MoreEmojiReactionsButtonSupportFragmentInterface {
    /**
     * Scoped to this fragment through viewModels(). onCreate passes it pagerFragmentViewModel
     * before any event is observed.
     */
    override val misskeyFragmentViewModel by viewModels<MisskeyFragmentViewModel>()
    /**
     * Built on first use, so the delegate gets the fragment only once something asks for it, not
     * while the fragment is being constructed.
     */
    val misskeyFragmentDelegate by lazy { MisskeyFragmentDelegate(this) }

    /**
     * Registered in a field initializer, so it exists before the fragment is created, as the
     * Activity Result API needs. Any result other than RESULT_OK, such as a cancelled picker, is
     * dropped without reaching the emoji picker delegate.
     */
    override val emojiReactionPickerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                misskeyFragmentViewModel.emojiPickerDelegate.emojiReactionPickerResult(result.data)
            }
        }
    /**
     * Lazy, and driven only by onResume and onPause, so the animation timer runs while the
     * fragment is resumed.
     */
    private val emojiAnimationCoroutine by lazy { EmojiAnimationCoroutine(this) }
    /**
     * Plain in-memory sets keyed by status id. They are not saved to the Bundle, so a recreated
     * fragment starts with both empty. A HashSet holds each id at most once.
     */
    override val mShowAllReactionsStatusIds = HashSet<String>()
    override val mSpoilerTextOpenedStatusIds = HashSet<String>()
    /**
     * Forwards to the supertype unchanged. onRecyclerViewSpoilerButtonClickLogic calls it before
     * redrawing the single row.
     */
    override fun flipSpoilerStatus(statusId: String) {
        super.flipSpoilerStatus(statusId)
    }
    override fun showAllReactions(statusId: String) {
        super.showAllReactions(statusId)
    }
    override fun isShowAllReactions(statusId: String): Boolean {
        return super.isShowAllReactions(statusId)
    }
    /**
     * The ViewModel handoff comes after super.onCreate, so pagerFragmentViewModel is ready by the
     * time misskeyFragmentViewModel takes it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        logger.dd("■", "start")

        // ViewModelにデータ受け渡し
        misskeyFragmentViewModel.onCreate(pagerFragmentViewModel)
        logger.dd("■", viewModel.logDumpText)
    }

    /**
     * Each observer is bound to viewLifecycleOwner, so it stops with the view and is registered
     * again when the view is recreated. The first three observers are added only for the pane type
     * they concern.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun setViewModelEvents() {
        super.setViewModelEvents()

        // リストメンバーの削除通知
        if (paneType == PaneType.MKY_LIST_MEMBER) {
            // A removed list member matches rows only when the type is MKY_USER and the row id
            // equals the user id. Rows of other types that have the same id stay.
            mainActivityViewModel.listMemberRemoved.observe(viewLifecycleOwner, "MKY_LIST_MEMBER") { targetUserId ->
                logger.dd { "リストメンバーの削除通知[$targetUserId]" }
                val removed = viewModel.statusListOperator.removeListData {
                    it.type == ListData.Type.MKY_USER && it.id == targetUserId
                }
                // The list is redrawn only when at least one row was actually removed, which
                // avoids a full redraw for users not shown here.
                if (removed.any()) {
                    viewModel.notifyListDataChanged()
                }
            }
        }

        // 固定されたノートの変更通知
        if (paneType == PaneType.MKY_USER_PINNED_NOTES) {
            // A pinned-note change reuses the force-reload event, so the user sees the reload
            // choice dialog from the observer below instead of a silent reload.
            mainActivityViewModel.pinnedNoteUpdated.observe(viewLifecycleOwner) {
                logger.dd { "固定されたノートの変更通知" }
                pagerFragmentViewModel.doForceReloadEvent.call()
            }
        }

        // クリップ削除通知
        if (paneType == PaneType.MKY_CLIP) {
            // Events carry a (clipId, noteId) pair, and "-1" in either part means there is no
            // target. For example, the event ("c1", "n9") on a pane whose clipId is "c1" removes
            // the MKY_NOTE row with id "n9". The same event on a pane for clip "c2" changes
            // nothing.
            mainActivityViewModel.clipDataRemoved.observe(viewLifecycleOwner, paneInfo.param.clipId) { (clipId, noteId) ->
                if (clipId != "-1" && noteId != "-1") {
                    logger.dd { "クリップ削除通知[$clipId, $noteId]" }
                    if (paneInfo.param.clipId == clipId) {
                        logger.dd { "対象のクリップなので削除実行" }
                        val removed = viewModel.statusListOperator.removeListData {
                            it.type == ListData.Type.MKY_NOTE && it.id == noteId
                        }
                        if (removed.any()) {
                            viewModel.notifyListDataChanged()
                            logger.dd { "removed[$noteId]" }
                        }
                    }
                }
            }
        }

        // 強制リロード要求
        pagerFragmentViewModel.doForceReloadEvent.observe(viewLifecycleOwner) {
            // Panes that support directional refresh get three choices: fetch from latest,
            // continue from the current position, or force reload. Other panes get the toolbar
            // update action or force reload.
            if (isRefreshSupportedPaneType(paneType)) {
                ShowSelectReloadActionDialogPresenter(this).showMisskeyReloadSelectionDialog(
                    { doLoadWithDirection(MisskeyFetcherDirection.FromLatest) },
                    { doLoadWithDirection(MisskeyFetcherDirection.FromContinued) },
                    { doForceReload() }
                )
            } else {
                ShowSelectReloadActionDialogPresenter(this).showDialog(
                    { onClickToolbarUpdateButton() },
                    { doForceReload() }
                )
            }
        }

        // Changed user ids go to the shared delegate together with mAdapter, which may still be
        // null at this point.
        viewModel.updatedUserIds.observe(viewLifecycleOwner) { userIds ->
            logger.dd { "updatedUserIds userIds[${userIds?.size}]" }
            sharedTimelineFragmentDelegate.onUpdatedUserIds(userIds, mAdapter)
        }

        // repeatOnLifecycle(CREATED) collects while the view lifecycle is at least CREATED and
        // cancels the collection when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                collectMkyEvents(this@MkyTimelineFragment)
            }
        }
    }

    /**
     * Stops with an error log when there is no adapter yet. Otherwise the delegate receives the
     * whole item list so it can find the tapped row by position itself.
     */
    override fun onTextViewSingleTapURL(url: String, position: Int) {
        val adapter = mAdapter
        if (adapter == null) {
            logger.ee("adapter is null")
            return
        }
        val listData = adapter.items
        logger.dd { "url[$url], position[$position/${listData.size}}]" }
        misskeyFragmentDelegate.onTextViewSingleTapURL(url, position, listData)
    }

    /**
     * A null URL is ignored. The URI is parsed before the row is resolved so that its query
     * parameters can be read below.
     */
    override fun onTextViewLongTapURL(url: String?, position: Int) {
        url ?: return

        // アニメ絵文字リアクション
        val uri = Uri.parse(url)

        // adapterからstatusIdを特定する
        val adapter = mAdapter
        if (adapter == null) {
            logger.ee("adapter is null")
            return
        }

        val listData = adapter.items
        // A position outside the current items falls back to the base long-tap handling instead of
        // indexing the list.
        if (position < 0 || position >= listData.size) {
            super.onTextViewLongTapURL(url, position)
            return
        }

        val rowData = listData[position]
        logger.dd { "$position, type[${rowData.type}]" }
        // Rows that do not resolve to a note also fall back to the base handling.
        val note = misskeyFragmentDelegate.resolveNote(rowData)
            ?: return super.onTextViewLongTapURL(url, position)
        logger.dd { "$url for note" }

        // For a renote, the reaction menu targets the renoted note, so a reaction lands on the
        // original post rather than on the wrapper.
        val rendererNote = note.getRenotedNoteOrNote()
        val scheme = "https"
        val host = "www.app.example"
        val path = "/emoji-reaction-direct-action/"
        if (url.startsWith("$scheme://$host$path")) {
            val noteId = uri.getQueryParameter("noteId")
            val emojiName = uri.getQueryParameter("emojiName")
            val emojiHost = uri.getQueryParameter("host")
            if (noteId != null && emojiName != null) {
                logger.dd { "絵文字リアクションメニュー表示: $emojiName, $noteId, $emojiHost" }
                // runBlocking waits for the suspending presenter call to finish before this
                // handler returns.
                runBlocking {
                    val presenter = ShowMkyEmojiReactionMenuPresenter(this@MkyTimelineFragment)
                    presenter.showEmojiReactionMenu(rendererNote, rowData.id)
                }
            }
            // Returns even when noteId or emojiName is missing, so reaction-link URLs never reach
            // the base long-tap handling.
            return
        }

        super.onTextViewLongTapURL(url, position)
    }

    /**
     * Starting the timer here and stopping it in onPause limits emoji animation to the resumed
     * state.
     */
    override fun onResume() {
        super.onResume()
        emojiAnimationCoroutine.startAnimationTimer()
    }

    override fun onPause() {
        super.onPause()
        emojiAnimationCoroutine.stopAnimationTimer()
    }
    /**
     * Runs a network fetch for the pane. It exits early for unsupported panes, and when a job is
     * already running it shows a toast and stops the refresh spinner.
     */
    private fun doLoadMkyStatus(direction: MisskeyFetcherDirection) {
        if (!isRefreshSupportedPaneType(paneType)) {
            logger.ee("未サポートです[$paneType]")
            return
        }
        logger.dd { "[$paneType]" }

        // Stopping the spinner here undoes the spinner that a swipe gesture has already shown,
        // since no new fetch will start.
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            setSwipeRefreshLayoutRefreshing(false)
            return
        }


        // 開始
        launch(coroutineContext) {

            // サーバー情報を取得してページャを生成する
            val tabAccountInstanceName = pagerFragmentViewModel.tabAccountInstanceName
            // The server metadata may be null. The ltlAvailable check compares with false, so
            // missing metadata or missing policies count as available and the fetch goes ahead.
            val serverRepository = MkyServerInfoRepository(logger, tabAccountInstanceName)
            val meta = serverRepository.loadAsyncOrNull(false)
            // On a local-timeline pane whose server reports no local timeline, the whole list is
            // replaced by one label row, the spinner stops, and nothing is fetched.
            val pager = if (paneType == PaneType.MKY_LOCAL_TIMELINE &&
                (meta?.policies?.ltlAvailable == false)) {
                logger.ii("ローカルがないのでガードする")
                setSwipeRefreshLayoutRefreshing(false)
                viewModel.mStatusList.clear()
                viewModel.mStatusList.add(SimpleLabelListData("このサーバーにはローカルタイムラインがありません", -1L))
                viewModel.notifyListDataChanged()
                return@launch
            } else {
                // The pager is built from the pane, the current list contents, the tab account and
                // the requested direction. This is how the direction chosen in the reload dialog
                // reaches the request.
                FediverseMakeNewPagerUseCase(logger).makeNewPagerForMisskey(
                    paneInfo,
                    viewModel.mStatusList,
                    tabAccountIdWIN,
                    direction
                )
            }

            // 全ての発言を「既読」にする
            viewModel.setAllStatusRead()

            // スクロール位置
            val scrollPosType = TPConfig.scrollPosTypeForNewFetch.toScrollPosType

            // 要求開始
            logger.dd { "start" }
            // The fetcher gets the pager plus the scroll-position type from TPConfig. All rows
            // were marked read just before, so only rows fetched now can appear unread.
            if (isRefreshSupportedPaneType(paneType)) {
                val fetcher = MisskeyFetcher(this@MkyTimelineFragment)
                fetcher.fetchAsync(
                    pager,
                    scrollPosType
                )
            } else {
                // Stops the spinner so that an unsupported pane does not stay in the refreshing
                // state.
                logger.ee("未サポートです")
                setSwipeRefreshLayoutRefreshing(false)
            }
        }
    }

    /**
     * Picking a reload action while a job runs cancels that job instead of starting another one.
     * Picking again afterwards starts the load.
     */
    private fun doLoadWithDirection(direction: MisskeyFetcherDirection) {
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            doCancelTask()
            return
        }
        logger.dd { "リロード開始[$direction]" }

        // リロード開始時は一番上のツイートに移動する
        pagerFragmentViewModel.scrollToTop()

        // リフレッシュ中でなければ要求を投げる
        if (mSwipeRefreshLayout?.isRefreshing == false) {
            // Loading starts only when the swipe layout exists and is not refreshing. If
            // mSwipeRefreshLayout is null, the comparison with false fails and nothing is loaded.
            logger.dd { "start" }
            doLoadMkyStatus(direction)
            setSwipeRefreshLayoutRefreshing(true)
        } else {
            logger.dd { "refreshing" }
        }
    }

    /**
     * A swipe lets the fetcher pick the direction. It does not cancel a running job;
     * doLoadMkyStatus shows a toast instead.
     */
    override fun onRefresh() {
        doLoadMkyStatus(MisskeyFetcherDirection.Auto) // 自動方向
    }

    /**
     * Starts the first DB load only while the state is still NotYet. This makes repeated calls
     * from the shared delegate harmless.
     */
    override fun doStartInitialDBLoader() {
        logger.dd { "start" }


        if (viewModel.dbLoadState.state != DBLoadState.State.NotYet) {
            logger.dd { "cancel by DBLoader Running [${viewModel.dbLoadState}]" }
            return
        }

        // Panes that cannot be stored skip the loader entirely. Storable panes are checked once
        // more against isDBLoadSupportedPaneType inside the coroutine.
        if (paneInfo.isDBStorableType) {
            coroutineTarget.launch {
                logger.dd { "DBLoader開始, dbLoadState[${viewModel.dbLoadState}]" }

                if (isDBLoadSupportedPaneType(paneType)) {
                    val loader = MisskeyDBLoader(this@MkyTimelineFragment)
                    loader.loadDbAsync()
                } else {
                    logger.dd { "DBロード対象外なのでロードしない[$paneType]" }
                }
            }
        }
    }

    /**
     * Replaces the list from the DB. It runs only after a finished load, and it resets the state
     * to NotYet before launching so that a second call made meanwhile is rejected.
     */
    override fun reloadStatusList() {

        logger.dd { "start" }

        // 同時実行しないように
        if (viewModel.dbLoadState.state != DBLoadState.State.Done) {
            logger.ii("cancel by DBLoader Running [${viewModel.dbLoadState}]")
            return
        } else {
            logger.dd { "DBLoader state OK: [${viewModel.dbLoadState}]" }
        }
        // The reset happens before the storable-type check inside the coroutine, so a pane that
        // cannot be stored is also left in NotYet.
        viewModel.dbLoadState.setNotYet()

        coroutineTarget.launch {
            if (paneInfo.isDBStorableType) {
                logger.dd { "DBLoader開始, dbLoadState[${viewModel.dbLoadState}]" }

                // Only panes that map to the Misskey loader type reload. Any other type just logs
                // and leaves the list as it is.
                when (guessDBLoaderTypeByPaneType) {
                    LegacyTimelineFragment.DBLoaderType.Misskey -> {
                        val loader = MisskeyDBLoader(this@MkyTimelineFragment)
                        loader.loadAndReplaceAsync()
                    }
                    else -> {
                        logger.dd { "対象外[${paneType}]" }
                    }
                }
            }
        }
        logger.dd { "done" }
    }

    /**
     * The other-menu entries are built entirely by the view model, which also receives this
     * fragment for any callbacks.
     */
    override fun addMainOtherMenuItems(ab: IconAlertDialogBuilder) {
        misskeyFragmentViewModel.addMainOtherMenuItems(ab, this)
    }

    /**
     * On the home deck, the server-info item uses the tab account's instance first and the main
     * account's instance second. If neither is known, no item is added.
     */
    override fun addMainOptionMenuItems(qa: QuickAction, deckType: DeckType) {
        // ホームの場合はサーバ情報を表示可能
        if (deckType == DeckType.HOME) {
            val instanceName = paneInfo.tabAccountInstanceName
                ?: mainActivityViewModel.accountProvider.mainAccountInstanceName
            logger.dd { "instanceName[$instanceName]" }
            instanceName?.let { name ->
                qa.addItem(requireContext(), getString(PublicResourceIds.string.menu_server_info), TPIcons.instanceInfo) {
                    ShowMkyServerInfoPresenter(fennoRiaActivity!!).show(name)
                }
            }
        }

        // リスト情報メニュー
        if (paneInfo.type == PaneType.MKY_LIST) {
            // Opens the list member screen using the list id and name stored in the pane
            // parameters.
            qa.addItemByAction(
                requireContext(),
                MenuActionType.ShowListMember
            ) {
                LaunchMkyMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN)
                    .showListMember(paneInfo.param.listIdAsString, paneInfo.param.listName)
            }

            val listIdAsString = paneInfo.param.listIdAsString
            val listName = paneInfo.param.listName
            // The add-to-home items need a list name. A tap adds the list with
            // AccountIdWIN.DEFAULT. A long tap closes the menu, asks for an account first, and
            // passes the chosen account instead.
            if (listName != null) {
                qa.addItemByAction(
                    requireContext(),
                    MenuActionType.AddListToHomeTab,
                    clickAction = {
                        mainUseCaseProvider.getAddHomeTabUseCase(requireActivity())
                            .addMkyListToHome(
                                listIdAsString,
                                listName,
                                AccountIdWIN.DEFAULT,
                                tabAccountIdWIN
                            )
                    },
                    longClickAction = {
                        logger.dd { "onLongClick: ホームタブに追加" }
                        qa.dismiss()
                        mainUseCaseProvider.showAccountSelectDialog(requireActivity(), tabAccountIdWIN, ServiceType.Misskey) { account ->
                            mainUseCaseProvider.getAddHomeTabUseCase(requireActivity()).addMkyListToHome(
                                listIdAsString,
                                listName,
                                account.accountIdWIN,
                                tabAccountIdWIN
                            )
                        }
                    }
                )
            }
        }

        // チャンネル情報メニュー
        if (paneInfo.type == PaneType.MKY_CHANNEL) {
            // Channel, antenna and clip panes follow the same pattern as lists, but with a tap
            // action only, always using AccountIdWIN.DEFAULT.
            val channelId = paneInfo.param.channelId
            val channelName = paneInfo.param.channelName
            if (channelName != null) {
                qa.addItemByAction(
                    requireContext(),
                    MenuActionType.AddToHomeTab
                ) {
                    mainUseCaseProvider.getAddHomeTabUseCase(requireActivity())
                        .addMkyChannelToHome(channelId, channelName, AccountIdWIN.DEFAULT, tabAccountIdWIN)
                }
            }
        }

        // アンテナ情報メニュー
        if (paneInfo.type == PaneType.MKY_ANTENNA) {
            // Without an antenna name, no add-to-home item is shown.
            val antennaId = paneInfo.param.antennaId
            val antennaName = paneInfo.param.antennaName
            if (antennaName != null) {
                qa.addItemByAction(
                    requireContext(),
                    MenuActionType.AddToHomeTab
                ) {
                    mainUseCaseProvider.getAddHomeTabUseCase(requireActivity())
                        .addMkyAntennaToHome(antennaId, antennaName, AccountIdWIN.DEFAULT, tabAccountIdWIN)
                }
            }
        }

        // クリップ情報メニュー
        if (paneInfo.type == PaneType.MKY_CLIP) {
            // Without a clip name, no add-to-home item is shown.
            val clipId = paneInfo.param.clipId
            val clipName = paneInfo.param.clipName
            if (clipName != null) {
                qa.addItemByAction(
                    requireContext(),
                    MenuActionType.AddToHomeTab
                ) {
                    mainUseCaseProvider.getAddHomeTabUseCase(requireActivity())
                        .addMkyClipToHome(clipId, clipName, AccountIdWIN.DEFAULT, tabAccountIdWIN)
                }
            }
        }
    }

    /**
     * Only list panes get an edit entry here. A null name from the dialog means it was cancelled;
     * otherwise the new name and description go to the view model.
     */
    override fun addHomeTabConfigMenuItems(ab: IconAlertDialogBuilder, pi: PaneInfo) {
        when (pi.type) {
            PaneType.MKY_LIST -> {
                ab.addMenu(MenuIcon(TPIcons.editList), PublicResourceIds.string.menu_list_edit) {
                    MkyListEditDialogFragment.show(this, pi.param.listIdAsString, tabAccountIdWIN) { name, description ->
                        if (name == null) {
                            logger.ii("キャンセル")
                        } else {
                            logger.dd { "編集完了: $name, $description" }
                            misskeyFragmentViewModel.reflectEditedList(mainActivityViewModel, name, description)
                        }
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * The title and icon describe what a tap will do. When replies are currently included, the
     * item reads as hiding them and uses the delete colour; when they are excluded, it reads as
     * showing them.
     */
    override fun addCommonTabConfigMenuItems(ab: IconAlertDialogBuilder, pi: PaneInfo) {
        if (pi.type == PaneType.MKY_HOME_TIMELINE) {
            val currentWithReplies = pi.param.withReplies
            val titleId = if (currentWithReplies) {
                PublicResourceIds.string.config_misskey_timeline_hide_replies
            } else {
                PublicResourceIds.string.config_misskey_timeline_with_replies
            }
            val menuIcon = if (currentWithReplies) {
                TPIcons.reply.withColor(FuncColor.twitterActionDelete)
            } else {
                TPIcons.reply.withColor(FuncColor.config)
            }
            ab.addMenu(MenuIcon(menuIcon), titleId) { toggleReplies(currentWithReplies, pi) }
        }

        // Offered only on user-notes panes that are in with-replies mode. It opens a posts-only
        // timeline and needs screenNameWIN to be set.
        if (pi.type == PaneType.MKY_USER_NOTES && pi.param.userTweetMode == PaneParam.UserTweetMode.TweetsWithReplies) {
            ab.addMenu(MenuIcon(TPIcons.excludeReplies), PublicResourceIds.string.menu_user_posts_only) {
                LaunchMkyMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN)
                    .showUserOnlyTimeline(pi.param.userId, pi.param.screenNameWIN!!, isRetweetDisabled())
            }
        }
    }

    /**
     * Does nothing if the activity is gone. The new value is the inverse of the value captured
     * when the menu was built: a menu built with true stores false. The log shows both values so
     * they can be compared.
     */
    private fun toggleReplies(currentWithReplies: Boolean, pi: PaneInfo) {
        val fennoRiaActivity = fennoRiaActivity ?: return
        logger.dd { "withReplies変更[$currentWithReplies -> ${!currentWithReplies}] current[${pi.param.withReplies}]" }
        pi.param.withReplies = !currentWithReplies
        // The deck is saved only on the home screen. On other screens the change stays in the
        // in-memory pane info.
        if (mainActivityViewModel.isHome()) {
            mainActivityViewModel.saveDeckIfHome()
        }
        // The value is copied into the pager view model's pane info and its JSON is rebuilt. No
        // reload is triggered, so the change applies from the next fetch.
        viewModel.pagerFragmentViewModel.paneInfo.param.withReplies = pi.param.withReplies
        viewModel.pagerFragmentViewModel.recreatePaneInfoJson()
        fennoRiaActivity.showSnackbarOrToast(viewModel.pagerFragmentViewModel.tabAccountIdWIN, "次回以降の取得時に反映されます")
    }

    /**
     * Of the pager and function-button rows, only MKY_PAGER rows do anything. A normal tap starts
     * the pager with isLongClick false.
     */
    override fun firePager(rowData: ListData, position: Int) {
        logger.dd { "** ページャ発動, id[${rowData.id}]" }
        when (rowData.type) {
            Type.MKY_PAGER -> {
                val mkyPagerListData: MkyPagerListData = rowData.castAs(MkyPagerListData::class.java)
                startMkyPager(mkyPagerListData, position, false)
            }
            else -> { }
        }
    }

    /**
     * Every supported row type ends in the delegate. Favorites and user reactions unwrap the note
     * they hold first.
     */
    override fun onRecyclerViewItemClickLogic(rowData: ListData, view: View, position: Int) {
        logger.ii("▼リストタップ [${rowData.type}], [$position]")

        when (rowData.type) {
            Type.MKY_NOTE -> {
                misskeyFragmentDelegate.onNoteClickLogic(rowData, view)
            }

            // A favorite with no note is ignored. The delegate gets the wrapper note as data and
            // the renoted note for display, plus the row id as reload target.
            Type.MKY_FAVORITE -> {
                val favorite = rowData.castAs(MkyFavoriteListData::class.java).favorite
                val note = favorite?.note ?: return
                val rendererNote = note.getRenotedNoteOrNote()
                val user = rendererNote.user

                misskeyFragmentDelegate.onNoteClickLogicIn(
                    data = note,
                    note = rendererNote,
                    noteUser = user,
                    view = view,
                    eReactionMessage = null,
                    reloadTargetId = rowData.id,
                )
            }

            // The same unwrapping as for favorites. A reaction with no note is ignored.
            Type.MKY_USER_REACTION -> {
                val userReaction = rowData.castAs(MkyUserReactionListData::class.java).userReaction
                val note = userReaction?.note ?: return
                val rendererNote = note.getRenotedNoteOrNote()
                val user = rendererNote.user

                misskeyFragmentDelegate.onNoteClickLogicIn(
                    data = note,
                    note = rendererNote,
                    noteUser = user,
                    view = view,
                    eReactionMessage = null,
                    reloadTargetId = rowData.id,
                )
            }

            Type.MKY_USER -> {
                misskeyFragmentDelegate.onMkyUserClickLogic(rowData)
            }
            else -> {
                // ページャ / ボタンをクリックしたのならその処理
                if (rowData.type.isPagerOrFunctionButton()) {
                    firePager(rowData, position)
                } else {
                    // 無反応
                }
            }
        }
    }

    /**
     * Returns whether the long click was consumed. During a multi-touch zoom it is never consumed,
     * so the zoom gesture is not interrupted.
     */
    override fun onRecyclerViewItemLongClickLogic(rowData: ListData, view: View, position: Int): Boolean {
        if (mMultiTouchZoomingFlag) return false

        return when (rowData.type) {
            Type.MKY_NOTE -> {
                val note = rowData.castAs(MkyNoteListData::class.java).note
                misskeyFragmentDelegate.onMkyNoteLongClickLogic(view, note, rowData.id)
            }
            Type.MKY_FAVORITE -> {
                val favorite = rowData.castAs(MkyFavoriteListData::class.java).favorite
                misskeyFragmentDelegate.onMkyFavoriteLongClickLogic(view, favorite)
            }
            Type.MKY_USER_REACTION -> {
                val reaction = rowData.castAs(MkyUserReactionListData::class.java).userReaction
                misskeyFragmentDelegate.onMkyUserReactionLongClickLogic(view, reaction, rowData.id)
            }
            Type.MKY_USER -> {
                // Uses a direct cast where the other branches use castAs, so a row typed MKY_USER
                // must be an MkyUserListData instance.
                val user = (rowData as MkyUserListData).user
                misskeyFragmentDelegate.onMkyUserLongClickLogic(user)
            }
            // A long tap on a pager starts it with isLongClick true and always consumes the event.
            Type.MKY_PAGER -> {
                startMkyPager(rowData.castAs(MkyPagerListData::class.java), position, true)
                true
            }
            else -> {
                // デバッグ情報
                if (TkConfig.debugMode) {
                    ShowCommonDebugMenuPresenter(this).showDebugMenu(rowData)
                    return true
                }
                false
            }
        }
    }

    /**
     * Redraws only the tapped row after flipping its content-warning state, and pauses animation
     * briefly.
     */
    override fun onRecyclerViewSpoilerButtonClickLogic(rowData: ListData, position: Int) {
        logger.ii("▼CWボタンクリック[${rowData.type}], [$position]")
        flipSpoilerStatus(rowData.id)
        val adapter = mAdapter
        adapter?.notifyItemChanged(position)
        viewModel.stopAnimationSomeSeconds()
    }

    override fun onClickReplyThumbnail(rowData: ListData, position: Int) {
        // 未使用
    }

    override fun onClickThumbnail(rowData: ListData, position: Int) {
        misskeyFragmentDelegate.onClickThumbnail(rowData)
    }

    override fun onLongClickThumbnail(rowData: ListData, position: Int): Boolean {
        return misskeyFragmentDelegate.onLongClickThumbnail(rowData)
    }

    override fun onClickLinkArea(rowData: ListData, position: Int) {
        // 未使用
    }

    /**
     * Opens the quote of the rendered note, meaning the note after unwrapping a renote. Nothing
     * happens when the row has no note or the note has no quote.
     */
    override fun onClickQuoteArea(rowData: ListData, position: Int) {
        logger.dd { "$position, ${rowData.type}" }
        val note = misskeyFragmentDelegate.resolveNote(rowData)
        if (note != null) {
            val rendererNote = note.getRenotedNoteOrNote()
            val quoteNote = rendererNote.renote
            if (quoteNote != null) {
                LaunchMkyMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN)
                    .showNote(quoteNote.id)
            }
        }
    }

    /**
     * Always consumes the long click, so the base handling never runs for the link area.
     */
    override fun onLongClickLinkArea(rowData: ListData, position: Int): Boolean {
        return true
    }

    /**
     * Only mediaIndex selects the media entry, and it is bounds-checked against the note's
     * entities. imageIndex is only logged. The event is always consumed.
     */
    override fun onLongClickPicture(rowData: ListData, imageIndex: Int, mediaIndex: Int): Boolean {
        logger.dd { "$imageIndex, $mediaIndex, ${rowData.type}" }
        val note = misskeyFragmentDelegate.resolveNote(rowData)
        if (note != null) {
            val mediaEntities = mediaUrlDispatcher.getRenderMediaEntitiesFromMkyNote(note)
            if (mediaIndex < mediaEntities.size) {
                ShowMkyMediaUrlSubMenuPresenter(this).show(note, mediaEntities[mediaIndex].url)
            }
        }
        return true
    }

    /**
     * Rows without a note are ignored. The boolean returned by the helper is not used here.
     */
    override fun onClickVoteArea(rowData: ListData, position: Int) {
        val note = misskeyFragmentDelegate.resolveNote(rowData)
        if (note != null) {
            onClickVoteAreaStatus(note, rowData.id)
        }
    }

    /**
     * Returns true only when the note has no poll. Every other path returns false, whether or not
     * a dialog was shown.
     */
    private fun onClickVoteAreaStatus(note: Note, listDataId: String): Boolean {
        val rendererNote = note.getRenotedNoteOrNote()
        val poll = rendererNote.poll ?: return true // VoteAreaをクリックしたのにPollがないエラー
        val voted = poll.choices.any { it.voted }

        // 結果がもう出ているものはタップしてもなにもしない
        if (poll.expiresAt != null) {
            // An expiry that is past or cannot be parsed stops the handling. For example, an
            // expiresAt one hour ago makes after(now) false, so it returns false. A poll with no
            // expiry stays open.
            val date = Mastodon4jUtil.parseDate(poll.expiresAt!!)
            if (date != null && date.after(Date())) {
                // nop
            } else {
                return false
            }
        }

        // The choice dialog appears only when no choice has been voted yet, so a second vote is
        // never offered.
        if (!voted) {
            MkyVoteToPollPresenter(this).showSelectionDialog(listDataId, rendererNote)
        } else {
            // 投票済み時は無反応にする
        }
        return false
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        logger.dd { "button:$buttonFunction" }
        return super.onClickBottomToolbarButton(buttonFunction)
    }

    /**
     * Removes the blocked user's notes from the list, then redraws the whole list.
     */
    fun onAfterBlockUser(user: User) {
        // ブロックしたユーザーのノートを一覧から除去する
        MkyRemoveUserNotesPresenter(this).remove(user)
        viewModel.notifyListDataChanged()
    }

    /**
     * Unblocking needs a full reload because the notes removed on block are no longer in the list.
     */
    fun onAfterDestroyBlockUser(user: User) {
        doForceReload()
    }

    /**
     * Runs only after the storage permission check. The file is looked up by exact URL. If nothing
     * matches, or the match is not a video, it falls back to an image download of imageUrl. index
     * feeds the saved display name.
     */
    fun saveImageOrVideoWithCheck(imageUrl: String, note: Note, index: Int) {
        executeWithExternalStoragePermissionCheck {
            val file = note.files.firstOrNull { it.url == imageUrl }
            val displayName = SaveFileDisplayNameFediverseProvider.createDisplayNameOfNote(
                note,
                tabAccountIdWIN.instanceName,
                index
            )
            if (file?.guessRenderMediaType() == RenderMediaEntity.Type.Video) {
                // A video is downloaded from the matched file's own URL and type instead of from
                // the tapped URL.
                MediaDownloadWorker.startVideoDownload(requireActivity(), logger, file.url, file.type, displayName)
            } else {
                MediaDownloadWorker.startImageDownload(requireActivity(), logger, imageUrl, displayName)
            }
        }
    }

    /**
     * Decides by the PaneType ordinal, so the result depends on the declaration order of the
     * constants. Reordering or inserting constants changes which panes count as refresh-supported.
     */
    internal fun isRefreshSupportedPaneType(paneType: PaneType): Boolean {
        // PaneType の ordinal で判定する
        return when (paneType.ordinal) {
            33 -> true
            26, 35, 27, 28, 29, 32, 79, 82, 84, 86, 36, 30 -> true
            else -> false
        }
    }

    /**
     * Panes that can be filled from the DB. startInitialDBLoader and doStartInitialDBLoader both
     * check this list.
     */
    private fun isDBLoadSupportedPaneType(paneType: PaneType): Boolean {
        return when (paneType) {
            PaneType.MKY_HOME_TIMELINE,
            PaneType.MKY_REPLY,
            PaneType.MKY_LOCAL_TIMELINE,
            PaneType.MKY_GLOBAL_TIMELINE,
            PaneType.MKY_SOCIAL_TIMELINE,
            PaneType.MKY_USER_NOTES,
            PaneType.MKY_LIST, PaneType.MKY_CHANNEL, PaneType.MKY_ANTENNA, PaneType.MKY_CLIP,
            PaneType.MKY_EMOJI_REACTIONS,
            PaneType.MKY_FAVORITE,
            PaneType.MKY_SEARCH,
            PaneType.MKY_NOTIFICATIONS -> true
            else -> false
        }
    }

    /**
     * The server emoji and size loader starts for storable panes and also for search and
     * pinned-note panes. It does so before the checks that may skip the DB load.
     */
    override fun startInitialDBLoader() {
        logger.dd { "start" }

        if (paneInfo.isDBStorableType
            || paneType == PaneType.MKY_SEARCH
            || paneType == PaneType.MKY_USER_PINNED_NOTES
        ) {
            viewModel.launchMisskeyServerEmojisAndSizesLoaderIfNeed()
        }
        // A search pane loads from the DB only when it has been pinned as a tab. Other search
        // panes return here.
        if (paneType == PaneType.MKY_SEARCH) {
            if (isPinnedSearchTab()) {
                logger.dd { "タブ化した検索タブなのでDBロードする" }
            } else {
                logger.dd { "タブ化した検索タブやユーザーTLではないのでDBロードしない: deckType[${mainActivityViewModel.intentData.deckType}]" }
                return
            }
        } else if (paneType == PaneType.MKY_USER_PINNED_NOTES) {
            // Pinned-note panes never load from the DB; they rely on a network fetch.
            logger.dd { "固定された投稿なのでDBロードしない" }
            return
        } else {
            if (!isDBLoadSupportedPaneType(paneType)) {
                logger.dd { "対象外なのでロードしない[$paneType]" }
                return
            }
            logger.dd { "サポートしている種別なのでロード開始" }
        }
        // ここから先はDBロード対応のもの
        sharedTimelineFragmentDelegate.startInitialDBLoader(viewModel.dbLoadState) {
            doStartInitialDBLoader()
        }
    }

    override fun onEmojiPickerSelected(
        selectedEmoji: String,
        isLocalOnly: Boolean,
        emojiReactionTargetStatusId: String,
        emojiReactionReloadTargetId: String
    ) {
        // The target note must already be in the shared note cache. A cache miss logs an error,
        // shows a short toast and sends no reaction.
        val note = FediverseDBCache.sMkyNoteCache.get(emojiReactionTargetStatusId)
        if (note == null) {
            logger.ee("note not found. id[$emojiReactionTargetStatusId]")
            Toast.makeText(requireContext(), "status not found.", Toast.LENGTH_SHORT).show()
            return
        }
        logger.dd { "startPutEmojiReaction: ${note.id}, $selectedEmoji, reloadTarget[$emojiReactionReloadTargetId]" }
        // The reload target id is passed along so that the confirm presenter can refresh the right
        // row after reacting.
        ShowMkyEmojiReactionDirectActionConfirmDialogPresenter(this)
            .showNewEmojiReactionConfirmDialogIfNeeded(
                note,
                selectedEmoji,
                isLocalOnly,
                emojiReactionReloadTargetId
            )
    }

    /**
     * Does nothing while another job runs; only a toast is shown. The pager type is guessed from
     * the pager's own fields, and position is the pager row's index in the list.
     */
    open fun startMkyPager(mkyPagerListData: MkyPagerListData, position: Int, isLongClick: Boolean) {
        val context = requireContext()
        val pagerType = mkyPagerListData.pager.getGuessPagerType()
        logger.dd {
            "untilId[${mkyPagerListData.pager.untilId}], since[${mkyPagerListData.pager.sinceId}]" +
                ", limit[${mkyPagerListData.pager.limit}], pagerType[${pagerType}]" +
                ", position[$position/${viewModel.statusListSize}]"
        }

        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) return

        // True only for a PreviousOrGap pager whose next row is a note, favorite or user reaction.
        // For example, a gap pager at position 5 with a note at position 6 gives true.
        val replaceSymbolRow = pagerType == PagerType.PreviousOrGap &&
            (
                viewModel.isNextPositionStatus(position, Type.MKY_NOTE) ||
                    viewModel.isNextPositionStatus(position, Type.MKY_FAVORITE) ||
                    viewModel.isNextPositionStatus(position, Type.MKY_USER_REACTION)
                )

        // Launched on the Main dispatcher in the fragment's lifecycleScope, so it is cancelled
        // when the fragment itself is destroyed, not when its view is.
        lifecycleScope.launch(Dispatchers.Main) {
            // The context is taken with requireContext() before the launch. requireContext() throws
            // IllegalStateException once the fragment is detached, and this capture avoids calling
            // it later from the suspended body.
            startMkyPagerAsync(context, replaceSymbolRow, pagerType, isLongClick, mkyPagerListData, position)
        }
    }
}
