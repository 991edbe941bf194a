/*
 * Twitter timeline screen built on LegacyTimelineFragment. Most row clicks, long clicks, URL taps,
 * refresh and pager events are handed to TwitterFragmentViewModel together with this fragment, so
 * the view model acts on the fragment directly. The fragment itself handles keyboard shortcuts and
 * builds menus according to the pane type. It also prunes its list when likes, list members or
 * bookmarks are removed elsewhere, and reloads it when a user's mute state changes. Reloading from
 * the DB is guarded by viewModel.dbLoadState: a load starts only from the Done state and first
 * resets the state to NotYet.
 */
package com.fennoria.pf_tw.timeline

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fennoria.core.DBLoadState
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addItemByAction
import com.fennoria.core.util.SaveFileDisplayNameProvider
import com.fennoria.core_tw.AppCacheTwitter
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.mediaurldispatcher.getRenderVideoEntity
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.core_tw.usecase.TwMuteChecker
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.DeckType
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPIcons
import com.fennoria.domain.TapExAction
import com.fennoria.domain_tw.TwitterDBCache
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.MenuIcon
import com.fennoria.pf_core.ShowSelectReloadActionDialogPresenter
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.pf_tw.TwFragmentUtil
import com.fennoria.pf_tw.timeline.loader.SimpleDBLoader
import com.fennoria.pf_tw.timeline.loader.UserTweetsDBLoader
import com.fennoria.pf_tw.timeline.presenter.ReplyPresenter
import com.fennoria.pf_tw.timeline.presenter.ShowCurrentImagePreviewPresenter
import com.fennoria.pf_tw.timeline.presenter.TwRemoveUserTweetsPresenter
import com.fennoria.pf_tw.timeline.presenter.TwRetweetPresenter
import com.fennoria.pf_tw.timeline.usecase.QuoteUnofficialRTUseCase
import com.fennoria.pf_tw.timeline.usecase.UserTweetsUtil
import com.fennoria.pf_tw.tw_list_edit_dialog.TwListEditDialogFragment
import com.fennoria.public_resource.R
import com.fennoria.shared_api.SubscriptionGuideDelegate
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.MediaDownloadWorker
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import quickaction.QuickAction
import twitter4j.EntitySupport
import twitter4j.Status
import twitter4j.User
import java.util.Date

/**
 * Two view models work together here: the shared viewModel holds the status list and load state,
 * while twitterFragmentViewModel holds the Twitter-specific click and loader logic.
 */
open class TwTimelineFragment : LegacyTimelineFragment() {
    private val subscriptionGuideDelegate: SubscriptionGuideDelegate by inject()
    /**
     * Scoped to this fragment by viewModels(). Because it overrides the base property, base-class
     * code that reads twitterFragmentViewModel gets this same instance.
     */
    override val twitterFragmentViewModel: TwitterFragmentViewModel by viewModels()

    override fun onClickLinkArea(rowData: ListData, position: Int) {
        twitterFragmentViewModel.onClickLinkArea(rowData, position, this)
    }

    override fun onLongClickLinkArea(rowData: ListData, position: Int): Boolean {
        return twitterFragmentViewModel.onLongClickLinkArea(rowData, position, this)
    }

    override fun onClickQuoteArea(statusData: ListData, position: Int) {
        twitterFragmentViewModel.onClickQuoteArea(statusData, position, this)
    }

    override fun onClickVoteArea(statusData: ListData, position: Int) {
        twitterFragmentViewModel.onClickVoteArea(statusData, position, this)
    }

    override fun onLongClickPicture(
        listData: ListData,
        position: Int,
        bindingAdapterPosition: Int
    ): Boolean {
        return twitterFragmentViewModel.onLongClickPicture(
            listData,
            position,
            bindingAdapterPosition,
            this
        )
    }

    override fun onClickThumbnail(rowData: ListData, position: Int) {
        twitterFragmentViewModel.onClickThumbnail(rowData, position, this)
    }

    override fun onClickReplyThumbnail(rowData: ListData, position: Int) {
        // Only TW_STATUS rows react; every other row type is ignored. For a retweet, the reply
        // target is read from the retweeted status, so the user opened is the one the original
        // tweet replied to.
        when (rowData.type) {
            ListData.Type.TW_STATUS -> {
                // 返信元ユーザを開く
                val status = rowData.castAs<StatusListData>().status ?: return
                val retweetedStatusOrStatus = status.getRetweetedStatusOrStatus()

                val replyUserScreenName = retweetedStatusOrStatus.inReplyToScreenName
                // The cache is consulted only when showReplyUserThumbnail is on and the reply
                // screen name is non-empty. Otherwise replyUser is null and nothing opens. No
                // lookup happens beyond the in-memory cache, so a user missing from the cache is
                // never opened.
                val replyUser = if (TPConfig.showReplyUserThumbnail.value
                    && !replyUserScreenName.isNullOrEmpty()
                ) {
                    TwitterDBCache.sUserCacheByScreenName.get(ScreenName(replyUserScreenName))
                } else {
                    logger.w("onClickReplyThumbnail, but not found in memory cache[$replyUserScreenName]")
                    null
                }
                // The user found is stored again under its own screen name before the user
                // timeline is launched.
                if (replyUser != null) {
                    // メモリに存在したら即使用
                    TwitterDBCache.sUserCacheByScreenName.put(
                        ScreenName(replyUser.screenName),
                        replyUser
                    )
                    // fennoRiaActivity!! throws if the fragment is no longer attached to its
                    // activity.
                    LaunchTwMainActivityPresenter(fennoRiaActivity!!)
                        .showUserTimelineIn(ScreenName(replyUser.screenName), true)
                }
            }
            else -> {
            }
        }
    }

    override fun onLongClickThumbnail(rowData: ListData, position: Int): Boolean {
        return twitterFragmentViewModel.onLongClickThumbnail(rowData, position, this)
    }

    /**
     * The launcher is registered in a property initializer, so registration happens while the
     * fragment is being created, as the Activity Result API requires. Cancelled results and
     * results without data are dropped; only RESULT_OK with an Intent reaches handleSelectedTweet.
     */
    internal val tweetSelectLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (it.resultCode == Activity.RESULT_OK) {
            if (it.data != null) {
                twitterFragmentViewModel.handleSelectedTweet(it.data!!, this)
            }
        }
    }
    /**
     * Unlike tweetSelectLauncher, this passes the result Intent even when it is null, so
     * handleOAuth2PKCEResult must cope with a null Intent.
     */
    internal val oauth2ActivityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                twitterFragmentViewModel.handleOAuth2PKCEResult(it.data, this)
            }
        }

    /**
     * While the search field has focus, this returns false so the letters go into the text instead
     * of acting as shortcuts. Each key handled here returns true; all other keys fall through to
     * the base handler. For example, Alt+R retweets, while R alone replies to all.
     */
    override fun onKeyUpCompat(keyCode: Int, keyEvent: KeyEvent): Boolean {
        if (binding.searchEdit.hasFocus()) {
            return false
        }
        when (keyCode) {
            KeyEvent.KEYCODE_R -> {
                if (keyEvent.isAltPressed) {
                    // Alt + R: retweet
                    TwRetweetPresenter(this).retweetWithConfirmDialogIfNeeded()
                } else {
                    // R: reply
                    ReplyPresenter(this).replyAll()
                }
                return true
            }
            KeyEvent.KEYCODE_Q -> {
                // quote
                QuoteUnofficialRTUseCase(this).quoteTweetOrUnofficialRetweet()
                return true
            }
            KeyEvent.KEYCODE_P -> {
                // preview current image
                ShowCurrentImagePreviewPresenter(this).showCurrentImagePreview()
                return true
            }

            // F likes the tweet at the current list position. The dispatcher receives both the
            // row's status and its retweeted-or-original status.
            KeyEvent.KEYCODE_F -> {
                // like
                val currentPositionListItem = currentPositionListItem
                val status = TwFragmentUtil.getActualStatusFromListData(currentPositionListItem)
                if (status != null) {
                    TwitterActionTapExDispatcher(
                        this,
                        status,
                        status.getRetweetedStatusOrStatus(),
                        null
                    ).doAction(TapExAction.CREATE_FAVORITE)
                }
                // The key counts as consumed even when the current row yields no status.
                return true
            }
        }
        return super.onKeyUpCompat(keyCode, keyEvent)
    }

    override fun onRecyclerViewItemClickLogic(
        listItem: ListData,
        view: View,
        position: Int
    ) {
        twitterFragmentViewModel.onRecyclerViewItemClick(
            listItem,
            view,
            position,
            this
        )
    }

    override fun onRecyclerViewItemLongClickLogic(
        listItem: ListData,
        view: View,
        position: Int
    ): Boolean {
        return twitterFragmentViewModel.onRecyclerViewItemLongClick(
            listItem,
            view,
            position,
            this
        )
    }

    override fun onTextViewSingleTapURL(url: String, info: Int) {
        twitterFragmentViewModel.onTextViewSingleTapURL(
            url,
            info,
            this
        )
    }

    override fun onRefresh() {
        twitterFragmentViewModel.onRefresh(this)
    }

    /**
     * twitterFragmentViewModel receives pagerFragmentViewModel only after super.onCreate has run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.dd("■", "start")
        twitterFragmentViewModel.onCreate(pagerFragmentViewModel)
        logger.dd("■", viewModel.getLogDumpText())
    }

    override fun startInitialDBLoader() {
        twitterFragmentViewModel.startInitialDBLoader(this)
    }

    /**
     * Adds items in a fixed order: media-only toggle, list image search, first-RT-only toggle,
     * then the view model's own items last.
     */
    override fun addMainOtherMenuItems(ab: IconAlertDialogBuilder) {
        when (paneType) {
            PaneType.TW_LIST,
            PaneType.TW_HOME_TIMELINE,
            PaneType.TW_LIKE,
            PaneType.TW_USER_TWEET,
            PaneType.TW_SEARCH -> {
                // The media-only toggle is offered on list, home, like, user-tweet and search
                // panes, but not on a user's media tab. Its label shows the opposite of the
                // current mMediaOnlyMode.
                if (!paneInfo.param.isUserTweetMediaTab) {
                    ab.addMenu(
                        MenuIcon(TPIcons.picture),
                        if (viewModel.mMediaOnlyMode) {
                            R.string.menu_cancel_image_only
                        } else {
                            R.string.menu_show_image_only
                        },
                        {
                            MediaOnlyModeUseCase(fennoRiaActivity!!).toggle()
                        }
                    )
                }
            }
            else -> {}
        }
        if (paneType == PaneType.TW_LIST) {
            ab.addMenu(
                MenuIcon(TPIcons.search),
                "Search Images in this list(public+your list only)"
            ) {
                // listName!! throws if a TW_LIST pane has no list name.
                var listName = paneInfo.param.listName!!
                listName = listName.replace("_", "-") // e.g. MY_LIST → MY-LIST
                // With the own screen name "me" and list name MY_LIST, this builds the query
                // "list:me/MY-LIST filter:images".
                val query = "list:${accountProvider.getMyScreenNameOfTwitter(tabAccountId)}/$listName filter:images"
                LaunchTwMainActivityPresenter(fennoRiaActivity!!, tabAccountId).showSearch(query, null)
            }
        }

        if (paneType.isFirstRTOnlyModeAvailable()) {
            ab.addMenu(
                MenuIcon(TPIcons.viewRetweet),
                if (viewModel.mShowFirstRTOnlyMode) {
                    R.string.menu_show_all_rt
                } else {
                    R.string.menu_show_first_rt_only
                },
                {
                    // Switching this mode changes which retweets are shown, so the unread count is
                    // signalled to update right after the toggle.
                    viewModel.toggleFirstRTOnlyMode()
                    mainActivityViewModel.unreadCountUpdated.call()
                }
            )
        }

        twitterFragmentViewModel.addMainOtherMenuItems(ab, this)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun setViewModelEvents() {
        // Runs the base event wiring first, then adds the Twitter-specific observers.
        super.setViewModelEvents()

        // Only the own like tab, with no screenName parameter, listens for like removals. The
        // payload is a string id; a non-numeric value is ignored.
        if (paneType == PaneType.TW_LIKE && paneInfo.param.screenName == null) {
            mainActivityViewModel.favoriteDataRemoved.observe(viewLifecycleOwner, "TW_LIKE") {
                // お気に入りを解除したのでリストから削除してリフレッシュ
                logger.dd { "お気に入り削除通知[$it]" }
                val targetId = it.toLongOrNull() ?: return@observe
                if (viewModel.statusListOperator.removeListData {
                        it.type == ListData.Type.TW_STATUS && it.idAsLong == targetId
                    }.any()) {
                    // The adapter is notified only when at least one row was actually removed, so
                    // ids not in the list cost no redraw.
                    viewModel.notifyListDataChanged()
                    logger.dd { "removed[$targetId]" }
                }
            }
        }
        if (paneType == PaneType.TW_LIST_MEMBER) {
            // Member rows are matched by comparing ListData.id as a string with the removed user
            // id, with no numeric conversion.
            mainActivityViewModel.listMemberRemoved.observe(viewLifecycleOwner, "LIST_MEMBER") { targetUserId ->
                // リストメンバーから削除したのでリストから削除してリフレッシュ
                logger.dd { "リストメンバーの削除通知[$targetUserId]" }
                if (viewModel.statusListOperator.removeListData {
                        it.type == ListData.Type.TW_USER && it.id == targetUserId
                    }.any()) {
                    viewModel.notifyListDataChanged()
                }
            }
        }

        // A force-reload request does not reload at once. It shows a dialog whose two choices run
        // the toolbar update or a full forced reload.
        pagerFragmentViewModel.doForceReloadEvent.observe(viewLifecycleOwner) {
            ShowSelectReloadActionDialogPresenter(this).showDialog(
                { onClickToolbarUpdateButton() },
                { doForceReload() }
            )
        }

        // Collection runs on the view's lifecycle while it is at least CREATED, and is
        // cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                // This check runs each time the view reaches CREATED, so only bookmark panes
                // without a screenName collect removals. An id that does not parse becomes -1 and
                // is skipped.
                if (paneType == PaneType.TW_BOOKMARK && paneInfo.param.screenName == null) {
                    // ブックマークタブでブックマークを解除したのでリストから削除して再描画
                    launch {
                        eventBus.bookmarkDataRemoved.collect {
                            val targetId = it.toLongOrNull() ?: -1L
                            if (targetId == -1L) return@collect
                            logger.dd { "ブックマーク削除通知[$targetId]" }
                            if (viewModel.statusListOperator.removeListData {
                                    it.type == ListData.Type.TW_STATUS && it.idAsLong == targetId
                                }.any()) {
                                viewModel.notifyListDataChanged()
                                logger.dd { "removed[$targetId]" }
                            }
                        }
                    }
                }
            }
        }
        logger.dd { "userMuteStatusChanged.collect" }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                // Mute changes matter only on a user-tweet pane showing that same user. The shown
                // user is taken from the pane parameter, or from the tab account's screen name
                // when the parameter is null.
                eventBus.userMuteStatusChanged.collect { screenName ->
                    logger.dd { "ユーザーのミュート状態変更: @$screenName" }
                    when (paneType) {
                        PaneType.TW_USER_TWEET -> {
                            val userScreenName = (paneInfo.param.screenName ?: pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName)
                            if (userScreenName != screenName) {
                                logger.dd { "該当ユーザーのタイムラインではないので除外[tab=@$userScreenName]" }
                                return@collect
                            }
                            // If the user is now muted, the timeline switches to its muted
                            // presentation. If not, the list is emptied and the load state reset
                            // to NotYet before the initial loader runs again, so the tweets come
                            // back from the DB.
                            if (TwMuteChecker(logger).isMuteUser(screenName)) {
                                logger.dd { "ミュートなのでミュート状態の表示に変更する" }
                                UserTweetsUtil(this@TwTimelineFragment).treatMutedUser()
                            } else {
                                logger.dd { "非ミュートなのでDBをロードし直す" }
                                viewModel.statusListOperator.clear()
                                viewModel.dbLoadState.setNotYet()
                                doStartInitialDBLoader()
                            }
                        }
                        else -> {
                            logger.dd { "ユーザータイムラインではないので対象外" }
                        }
                    }
                }
            }
        }
    }

    override fun doStartInitialDBLoader() {
        twitterFragmentViewModel.doStartInitialDBLoader(this)
    }

    /**
     * Reload is refused unless the previous load has finished (state Done). Setting NotYet before
     * the coroutine starts means a second call made during loading returns at the guard.
     */
    override fun reloadStatusList() {
        logger.dd { "start" }

        // 読み込み中なら中断する
        if (viewModel.dbLoadState.state != DBLoadState.State.Done) {
            logger.ii("cancel by DBLoader Running [${viewModel.dbLoadState}]")
            return
        }

        // 処理開始（リロード後に終了）
        logger.dd { "DBLoader state OK: [${viewModel.dbLoadState}]" }
        viewModel.dbLoadState.setNotYet()

        // 非同期でDBロード開始
        coroutineTarget.launch {
            // Only DB-storable panes launch a loader. The loader is chosen from
            // guessDBLoaderTypeByPaneType: the general loader uses the shared viewModel, while the
            // user-tweets loader takes only the fragment.
            if (paneInfo.isDBStorableType) {
                logger.dd { "DBLoader開始, dbLoadState[${viewModel.dbLoadState}]" }
                when (guessDBLoaderTypeByPaneType) {
                    DBLoaderType.TwitterGeneral -> {
                        SimpleDBLoader(this@TwTimelineFragment, viewModel).loadAndReplaceAsync()
                    }
                    DBLoaderType.UserTweets -> {
                        UserTweetsDBLoader(this@TwTimelineFragment).loadAndReplaceAsync()
                    }
                    else -> {
                        logger.dd { "対象外[$paneType]" }
                    }
                }
            }
        }
        logger.dd { "done" }
    }

    override fun firePager(listData: ListData, position: Int) {
        twitterFragmentViewModel.firePagerIn(
            listData,
            position,
            this
        )
    }

    /**
     * Unblocking fires doForceReloadEvent, which the observer in setViewModelEvents turns into the
     * reload-choice dialog.
     */
    fun onAfterDestroyBlockUser(user: User) {
        pagerFragmentViewModel.doForceReloadEvent.call()
    }

    /**
     * Blocking removes that user's tweets from the loaded list and redraws it, without a reload.
     */
    fun onAfterBlockUser(user: User) {
        // userのツイートを削除してそのまま再表示する
        TwRemoveUserTweetsPresenter(this).remove(user)
        viewModel.notifyListDataChanged()
    }

    /**
     * The base caches are cleared first, then the Twitter-specific app cache.
     */
    override fun clearServiceCache() {
        super.clearServiceCache()
        AppCacheTwitter.clearAllCache()
    }
    override fun toggleMediaOnlyMode() {
        MediaOnlyModeUseCase(fennoRiaActivity!!).toggle()
    }

    /**
     * Runs only after the external-storage permission check passes. The file name uses the matched
     * media index, the tweet's time and the author; when entitySupport is not a Status, the
     * current time and a null screen name are used instead.
     */
    fun saveImageOrVideoWithCheck(imageUrl: String, entitySupport: EntitySupport) {
        executeWithExternalStoragePermissionCheck {
            // 対象の index を探索
            val status = entitySupport as? Status
            var index = -1
            val mediaEntities = entitySupport.mediaEntities
            // The index is the position of imageUrl among the media entities. For example, the
            // second photo gives 1; a URL not found leaves -1.
            for (i in mediaEntities.indices) {
                if (mediaEntities[i].mediaURLHttps == imageUrl) {
                    index = i
                    break
                }
            }

            val displayName = SaveFileDisplayNameProvider.createDisplayName(
                date = status?.createdAt ?: Date(),
                screenName = status?.user?.screenName,
                index = index
            )

            val renderVideoEntity = mediaUrlDispatcher.getRenderVideoEntity(
                imageUrl,
                entitySupport.mediaEntities,
                null
            )
            // A non-null video entity means the URL belongs to a video, so the video is
            // downloaded; otherwise the URL itself is downloaded as an image.
            if (renderVideoEntity != null) {
                MediaDownloadWorker.startVideoDownload(
                    requireActivity(), logger, renderVideoEntity, displayName
                )
            } else {
                MediaDownloadWorker.startImageDownload(
                    requireActivity(), logger, imageUrl, displayName
                )
            }
        }
    }

    /**
     * Only list panes get the list-edit item. A null listId in the callback means the dialog was
     * cancelled; otherwise the edited id and name are passed to the view model to be reflected.
     */
    override fun addHomeTabConfigMenuItems(ab: IconAlertDialogBuilder, pi: PaneInfo) {
        when (pi.type) {
            PaneType.TW_LIST -> {
                ab.addMenu(
                    MenuIcon(TPIcons.editList),
                    R.string.menu_list_edit,
                    {
                        TwListEditDialogFragment.show(
                            fragment = this,
                            tabAccountId = tabAccountIdWIN,
                            listId = pi.param.listIdAsLong,
                            callback = { listId, listName ->
                                if (listId == null) {
                                    logger.ii("キャンセル")
                                    return@show
                                }
                                logger.dd { "編集完了: $listId, $listName" }
                                twitterFragmentViewModel.reflectEditedList(
                                    mainActivityViewModel,
                                    listId.toString(),
                                    listName
                                )
                            }
                        )
                    }
                )
            }
            else -> {}
        }
    }

    /**
     * A deck of a user's quoted tweets can be added to the home tab. List panes get a member
     * viewer, and an add-to-home item when the list has a name.
     */
    override fun addMainOptionMenuItems(qa: QuickAction, deckType: DeckType) {
        when (deckType) {
            DeckType.TW_QUOTED_TWEETS_OF_USER -> {
                qa.addItemByAction(requireContext(), MenuActionType.AddToHomeTab) {
                    mainUseCaseProvider.getAddHomeTabUseCase(requireActivity()).addUserQuotedTweetsToHome()
                }
            }
            else -> {}
        }
        if (paneInfo.type == PaneType.TW_LIST) {
            qa.addItemByAction(requireContext(), MenuActionType.ShowListMember) {
                LaunchTwMainActivityPresenter(fennoRiaActivity!!, paneInfo.accountId)
                    .showListMember(paneInfo.param.listIdAsLong, null)
            }
            val listId = paneInfo.param.listIdAsLong
            // Without a list name, the function returns here, so the add-list-to-home item is left
            // out while the member item stays.
            val listName = paneInfo.param.listName ?: return
            // A tap adds the list for AccountId.DEFAULT. A long press closes the menu and first
            // asks which Twitter account to add the list under.
            qa.addItemByAction(requireContext(), MenuActionType.AddListToHomeTab, {
                mainUseCaseProvider.getAddHomeTabUseCase(requireActivity()).addUserListToHome(
                    listId, listName, AccountId.DEFAULT)
            }, {
                logger.dd { "onLongClick: ホームタブに追加" }
                qa.dismiss()
                mainUseCaseProvider.showAccountSelectDialog(requireActivity(), tabAccountIdWIN, ServiceType.Twitter) { account: TPAccount ->
                    mainUseCaseProvider.getAddHomeTabUseCase(requireActivity()).addUserListToHome(
                        listId, listName, account.accountId)
                }
            })
        }
    }

}
