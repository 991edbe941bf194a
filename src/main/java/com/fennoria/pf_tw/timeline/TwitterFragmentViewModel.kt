/*
 * Backs a Twitter timeline screen: it turns taps and long taps on list rows into presenter calls,
 * starts the different pager kinds, picks a network fetcher on refresh and a DB loader on first
 * display, and keeps list caches and the cookie-auth limits in step. `onCreate` must run before
 * any other call, because the logger, pane info and pane type are all read lazily from the
 * `PagerFragmentViewModelImpl` it stores. A refresh goes `onRefresh` → `restrictIfCookieAuth` →
 * `doLoadStatus` or `doLoadRetweetedUsers`. A first load goes `startInitialDBLoader` → the
 * fragment's shared delegate → the fragment's `doStartInitialDBLoader` callback. Pagers and
 * reloads first check `showToastIfCurrentJobRunning`, so only one fetch job runs at a time.
 */
package com.fennoria.pf_tw.timeline

import com.fennoria.FennoRia
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope

import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.core.DBLoadState
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.NotificationData
import com.fennoria.core.TweetSelectType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.inline_translation.InlineTranslationDelegate
import com.fennoria.core_tw.AppCacheTwitter
import com.fennoria.core_tw.ListInfoForTwitter
import com.fennoria.core_tw.statusToTranslationTarget
import com.fennoria.core_tw.listdata.ModernPagingListData
import com.fennoria.core_tw.listdata.PagingListData
import com.fennoria.core_tw.listdata.RetweetUserListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.listdata.TokenPagingListData
import com.fennoria.core_tw.listdata.UserListData
import com.fennoria.core_tw.mediaurldispatcher.getRenderMediaEntities
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.core.presenter.OpenOfficialAppPresenter
import com.fennoria.core.presenter.ScreenNameTwUser
import com.fennoria.core_tw.usecase.TwMakeNewPagerUseCase
import com.fennoria.core_tw.util.LinkAreaDelegate
import com.fennoria.core_tw.util.PollsDelegate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.core_tw.util.getGuessPagerType
import com.fennoria.shared_core.util.retweetedStatusOrStatus
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.db_api.listdata.FunctionButtonListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.SearchAroundTweetsPagerListData
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.DeckType
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.MenuIcon
import com.fennoria.pf_api.SearchTimelineFragmentInterface
import com.fennoria.pf_api.TwitterFragmentViewModelInterface
import com.fennoria.pf_core.MediaUrlPresenterImpl
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.presenter.MuteUserPresenter
import com.fennoria.pf_legacy_timeline.lists.ListDelegate
import com.fennoria.pf_legacy_timeline.presenter.ShowCommonDebugMenuPresenter
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragmentViewModelImpl
import com.fennoria.pf_legacy_timeline.timeline.TimelineTapExDetector
import com.fennoria.pf_legacy_timeline.timeline.inline_translation.InlineTranslationPresenter
import com.fennoria.pf_tw.MediaUrlPresenterTwitterWrapper
import com.fennoria.main_usecase_impl.ShowTwUserSelectDialogPresenter
import com.fennoria.pf_tw.TwFragmentUtil
import com.fennoria.pf_tw.lists.repository.TwFileListsRepository
import com.fennoria.pf_tw.timeline.fetcher.ClassicTwitterFetcher
import com.fennoria.pf_tw.timeline.fetcher.GraphQLTwitterFetcher
import com.fennoria.pf_tw.timeline.fetcher.GraphQLUserTweetsFetcher
import com.fennoria.pf_tw.timeline.fetcher.HomeTimelineGraphQLFetcher
import com.fennoria.pf_tw.timeline.fetcher.QuotedTweetsOfTweetFetcher
import com.fennoria.pf_tw.timeline.loader.SimpleDBLoader
import com.fennoria.pf_tw.timeline.loader.UserTweetsDBLoader
import com.fennoria.pf_tw.timeline.presenter.OAuth2Presenter
import com.fennoria.main.presenter.ShowBlockTweetsPresenter
import com.fennoria.pf_tw.timeline.presenter.ShowHashtagSearchActivityPresenter
import com.fennoria.pf_tw.timeline.presenter.ShowNoRetweetUsersPresenter
import com.fennoria.pf_tw.timeline.presenter.ShowRetweetUserClickMenuPresenter
import com.fennoria.pf_tw.timeline.presenter.ShowTwLinkAreaLongClickMenuPresenter
import com.fennoria.pf_tw.timeline.presenter.ShowTwMediaUrlSubMenuPresenter
import com.fennoria.pf_tw.timeline.presenter.ShowTweetClickMenuPresenter
import com.fennoria.pf_tw.timeline.presenter.ShowTweetLongClickMenuPresenter
import com.fennoria.pf_tw.timeline.presenter.ShowUserClickMenuPresenter
import com.fennoria.pf_tw.timeline.presenter.TwListMemberPresenter
import com.fennoria.pf_tw.timeline.usecase.LoadInitialListForSearchAroundTweetsUseCase
import com.fennoria.pf_tw.timeline.usecase.LoadInitialRetweetedUsersUseCase
import com.fennoria.pf_tw.timeline.usecase.MultiAddFavoriteUseCase
import com.fennoria.pf_tw.timeline.usecase.MultiReplyUseCase
import com.fennoria.pf_tw.timeline.usecase.NewReplyLoader
import com.fennoria.pf_tw.timeline.usecase.SearchAroundTweetsPresenter
import com.fennoria.public_resource.R
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PagerType
import com.fennoria.shared_core.util.isCookieAuth

import android.content.Context
import android.content.Intent
import android.view.View

import java.util.LinkedList

import jp.quasatro.util.MyLog
import jp.quasatro.util.TkConfig

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import twitter4j.Status
import twitter4j.TwitterObjectFactory
import twitter4j.User

/**
 * ViewModel shared by the Twitter timeline fragments. It holds only `pagerFragmentViewModel` and
 * `twitterListInfo` as state. Every UI method takes the fragment it should act on as a parameter,
 * so the ViewModel itself holds no fragment reference.
 */
class TwitterFragmentViewModel : ViewModel(),
    TwitterFragmentViewModelInterface,
    KoinComponent {

    /**
     * Resolved lazily through Koin on first use; only the cookie-auth check reads it, to load the
     * tab's account.
     */
    private val accountRepository by inject<AccountRepository>()
    /**
     * Lazily injected; only the new-reply check uses it, to get the main account id that the tab
     * account is compared against.
     */
    private val accountProvider by inject<AccountProvider>()
    /**
     * Set only by `onCreate`. Any read before that throws `UninitializedPropertyAccessException`,
     * and so does the first read of the lazy properties below.
     */
    lateinit var pagerFragmentViewModel: PagerFragmentViewModelImpl
        private set
    /**
     * This lazy value and the next two are fixed on first access. If `onCreate` later stores a
     * different `pagerFragmentViewModel`, they keep the values taken from the first one.
     */
    val logger by lazy { pagerFragmentViewModel.logger }
    val paneInfo by lazy { pagerFragmentViewModel.paneInfo }
    val paneType by lazy { paneInfo.type }
    /**
     * Holds the cached Twitter list info and `userIdForAddList`, the user waiting to be added once
     * a new list is created; that field is reset to -1 after the add.
     */
    val twitterListInfo by lazy { ListInfoForTwitter() }

    /**
     * Stores the status again under its own id with row type STATUS, as raw JSON. `getRawJSON`
     * gives null for a status whose JSON was not kept when it was built; then nothing is written.
     */
    fun saveToDatabaseForReplaceAction(status: Status, timelineFragmentViewModelImpl: LegacyTimelineFragmentViewModelImpl) {
        val rawJSON = TwitterObjectFactory.getRawJSON(status)
        if (rawJSON != null) {
            timelineFragmentViewModelImpl.saveToDatabaseForReplaceActionWithRowType(
                    mapOf(status.id.toString() to rawJSON),
                    RowType.STATUS)
        }
    }

    /**
     * Tap entry point for pager and function-button rows; `fromLongClick` is passed as false here.
     * Row types that are not listed are ignored, so a tap on an ordinary row never reaches a
     * pager.
     */
    fun firePagerIn(
            data: ListData, position: Int, f: TwTimelineFragment) {
        logger.dd { "** ページャ発動, id[" + data.id + "]" }
        when (data.type) {
            ListData.Type.TW_PAGER -> {
                val pagingListData = data.castAs(PagingListData::class.java)
                startClassicPager(pagingListData, position, false, f)
            }
            ListData.Type.TW_MODERN_PAGER -> {
                val modernPagingListData = data.castAs(ModernPagingListData::class.java)
                startModernPager(modernPagingListData, position, false, f)
            }
            ListData.Type.TW_TOKEN_PAGER -> {
                val tokenPagingListData = data.castAs(TokenPagingListData::class.java)
                startTokenPager(tokenPagingListData, position, f)
            }
            ListData.Type.SEARCH_AROUND_TWEETS_PAGER -> {
                val pagerData = data.castAs(SearchAroundTweetsPagerListData::class.java)
                // The search-around pager is handed straight to its presenter, with no running-job
                // check in this method.
                SearchAroundTweetsPresenter(f).startPager(pagerData, position)
            }
            ListData.Type.FUNCTION_BUTTON -> {
                val functionButtonListData = data.castAs(FunctionButtonListData::class.java)
                treatFunctionButton(functionButtonListData, f)
            }
            else -> {
                // nothing to do
            }
        }
    }

    /**
     * Acts only on OPEN_OFFICIAL_APP and UNMUTE_THIS_USER; the other three button types are
     * accepted and ignored. The `when` lists every button type, so adding one to the enum forces a
     * decision here.
     */
    private fun treatFunctionButton(data: FunctionButtonListData, fragment: LegacyTimelineFragment) {
        logger.dd { "data[" + data.functionButtonType + "]" }
        when (data.functionButtonType) {
            FunctionButtonListData.FunctionButtonType.OPEN_OFFICIAL_APP -> {
                // Sends a one-shot event to the main activity ViewModel; the activity side opens
                // the official app for search.
                fragment.mainActivityViewModel.showOfficialAppForSearch.call()
            }
            FunctionButtonListData.FunctionButtonType.SEARCH_AROUND_TWEETS,
            FunctionButtonListData.FunctionButtonType.MKY_ANNOUNCEMENT_READ,
            FunctionButtonListData.FunctionButtonType.BS_SEARCH_MORE -> {
                // nothing to do
            }
            FunctionButtonListData.FunctionButtonType.UNMUTE_THIS_USER -> {
                // The screen name comes from the pane parameters, not from the row, so the button
                // acts on the user this pane is showing. With no screen name, the tap does
                // nothing.
                val screenName = paneInfo.param.screenName
                if (screenName != null) {
                    val presenter = MuteUserPresenter(fragment)
                    presenter.confirmTwitterUserMute(screenName)
                }
            }
        }
    }

    private fun startTokenPager(listData: TokenPagingListData, position: Int, fragment: TwTimelineFragment) {
        // Read before launching, because `requireContext` throws once the fragment is detached,
        // and the coroutine may resume later.
        val context = fragment.requireContext()
        logger.dd { "nextToken[" + listData.nextToken + "], position[" + position + "/" + fragment.viewModel.statusListSize + "]" }
        // While another job runs, the helper shows a toast and returns true, and the pager is
        // dropped; the user has to tap it again afterwards.
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }
        // 次のツイートが未取得ツイートか判定
        val nextStatusExists = fragment.viewModel.isNextPositionStatus(position, ListData.Type.TW_STATUS)

        // Runs in the fragment's own coroutine context, so the load lives only as long as the
        // fragment. The classic pager instead uses `viewModelScope` on the IO dispatcher.
        fragment.launch(fragment.coroutineContext) {
            // Hands off to the overload that takes the captured Context.
            startTokenPager(context, nextStatusExists, listData, fragment, position)
        }
    }

    private fun startModernPager(data: ModernPagingListData, position: Int, fromLongClick: Boolean, fragment: TwTimelineFragment) {
        val context = fragment.requireContext()
        // The pager type is guessed from the pager's fields; here it is used only for logging, and
        // the overload call below does not receive it.
        val pagerType = data.pager.getGuessPagerType()
        logger.dd { "untilId[" + data.pager.untilId + "], since[" + data.pager.sinceId + "], maxResults[" + data.pager.maxResults + "], pagerType[" + pagerType + "], position[" + position + "/" + fragment.viewModel.statusListSize + "]" }
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }
        // 次のツイートが未取得ツイートか判定
        val nextStatusExists = fragment.viewModel.isNextPositionStatus(position, ListData.Type.TW_STATUS)

        // Same fragment-scoped launch as the token pager. `fromLongClick` is passed on so the
        // pager overload can tell a long-press start from a tap.
        fragment.launch(fragment.coroutineContext) {
            startModernPager(context, nextStatusExists, fromLongClick, data, fragment, position)
        }
    }

    private fun startClassicPager(data: PagingListData, position: Int, fromLongClick: Boolean, fragment: TwTimelineFragment) {
        val context = fragment.requireContext()
        // The guessed type decides below whether the next-row check is needed, and it is passed to
        // the pager overload.
        val pagerType = data.paging.getGuessPagerType()
        logger.dd { "maxId[" + data.paging.maxId + "], since[" + data.paging.sinceId + "], count[" + data.paging.count + "], pagerType[" + pagerType + "], position[" + position + "/" + fragment.viewModel.statusListSize + "]" }
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }
        // 次のツイートが未取得ツイートか判定
        // ・前へ
        // ・途中への隙間
        // の場合に判定
        val nextStatusExists = if (pagerType === PagerType.PreviousOrGap) {
            fragment.viewModel.isNextPositionStatus(position, ListData.Type.TW_STATUS)
        } else {
            false
        }
        // 古いツイートの取得（ページャー発動）
        viewModelScope.launch(Dispatchers.IO) {
            startClassicPager(context, nextStatusExists, pagerType, fromLongClick, data, fragment, position)
        }
    }

    /**
     * Finds the user a thumbnail stands for. For a status row this is the author of the retweeted
     * original, when there is one, not the retweeter. User and retweet-user rows give their user.
     * Any other row, or a status row without a status, gives null.
     */
    private fun getDataTargetUser(itemForHashMenu: ListData): User? {
        return when (itemForHashMenu.type) {
            ListData.Type.TW_STATUS -> {
                val status = itemForHashMenu.castAs(StatusListData::class.java).status
                        ?: return null
                val retweetedStatusOrStatus = status.retweetedStatusOrStatus
                retweetedStatusOrStatus.user
            }
            ListData.Type.TW_USER -> {
                val userListData = itemForHashMenu.castAs(UserListData::class.java)
                userListData.user
            }
            ListData.Type.TW_RT_USER -> {
                val userListData = itemForHashMenu.castAs(RetweetUserListData::class.java)
                userListData.user
            }
            else -> null
        }
    }

    /**
     * Only status rows react. A poll on a retweet is opened through the retweeted original, with a
     * confirmation before the official app is launched.
     */
    fun onClickVoteArea(rowData: ListData, position: Int, f: LegacyTimelineFragment) {
        if (rowData.type == ListData.Type.TW_STATUS) {
            val status = rowData.castAs(StatusListData::class.java).status ?: return
            val retweetedStatusOrStatus = status.retweetedStatusOrStatus
            val activity = f.requireActivity()
            OpenOfficialAppPresenter(activity, logger).openTwitterAppWithConfirm(retweetedStatusOrStatus)
        }
    }

    /**
     * Resolves a tapped URL in a fixed order. First come status entities (media, mention,
     * hashtag), then the inline-translation URL, then the poll-progress URL, and for any row type
     * a profile URL. Anything else opens the external browser. A position outside the adapter's
     * items skips every check and goes straight to the browser.
     */
    fun onTextViewSingleTapURL(url: String, position: Int, f: LegacyTimelineFragment) {
        logger.dd { "url[$url], position[$position]" }

        val adapter = f.mAdapter
        // Without an adapter, the row cannot be looked up, so the tap is dropped, with no browser
        // fallback.
        if (adapter == null) {
            logger.ee("adapter is null")
            return
        }

        val statusList = adapter.items
        if (position in statusList.indices) {
            // 対象ツイートあり
            val listData = statusList[position]
            logger.dd { "$position, type[${listData.type}]" }
            if (listData.type == ListData.Type.TW_STATUS) {
                val status = listData.castAs(StatusListData::class.java).status
                if (status != null) {
                    val retweetedStatusOrStatus = status.retweetedStatusOrStatus
                    // Entity matches win over the translation and poll checks below, since they
                    // return first.
                    if (treatSingleTapUrl(url, retweetedStatusOrStatus, f)) {
                        return
                    }
                    if (InlineTranslationDelegate.isTranslationUrl(url)) {
                        logger.dd { "翻訳" }
                        val presenter = InlineTranslationPresenter(f)
                        // The translation target is built from the retweeted original, so a
                        // retweet row translates the original tweet's text, and the result is
                        // shown at this row's position.
                        val targetId = retweetedStatusOrStatus.statusToTranslationTarget()
                        presenter.translateStatus(targetId, position)
                        return
                    } else if (PollsDelegate.isPollProgressUrl(url)) {
                        logger.dd { "アンケートの途中経過表示" }
                        // The flag is keyed by the original status id, so every row showing that
                        // tweet shows the poll progress. Only this position is re-rendered, to
                        // avoid a full list refresh.
                        f.mShowPollsProgressResult[retweetedStatusOrStatus.id] = true
                        f.viewModel.notifyListDataChangedWithComplementaryRendering(mutableListOf(position))
                        return
                    }
                }
            }

            // ユーザーURLチェック
            val screenName = TwitterUrlUtil.extractScreenNameFromUserUrl(url)
            if (screenName != null) {
                MyLog.dd("match as user[$screenName]")
                // `!!` throws if the fragment has no activity at this point.
                val presenter = LaunchTwMainActivityPresenter(f.fennoRiaActivity!!)
                presenter.showUserTimeline(true, ScreenName(screenName))
                return
            }
        }

        // 外部ブラウザで開く
        logger.dd { "該当しなかったので外部ブラウザを開く" }
        // Final fallback. With no activity, the call is skipped and the tap has no effect.
        f.fennoRiaActivity?.openExternalBrowser(url)
    }

    /**
     * Opens the quoted tweet of the retweeted original, using the tab's account. The quoted id is
     * taken as `Twitter4JUtil` returns it, with no check here.
     */
    fun onClickQuoteArea(rowData: ListData, position: Int, f: LegacyTimelineFragment) {
        if (rowData.type == ListData.Type.TW_STATUS) {
            val status = rowData.castAs(StatusListData::class.java).status ?: return
            val retweetedStatusOrStatus = status.retweetedStatusOrStatus
            val quotedTweetStatusId = Twitter4JUtil.getQuoteTweetStatusId(retweetedStatusOrStatus)
            LaunchTwMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountId)
                    .showStatus(quotedTweetStatusId)
        }
    }

    /**
     * Returns true when the URL matched a status entity and was handled. Checks run in order: URL
     * entities, only when they point to media; media entities by their HTTPS URL; mentions by the
     * profile URL built from their screen name; hashtags by their search URL. A URL entity that
     * matches but is not media falls through to the later loops.
     */
    private fun treatSingleTapUrl(url: String, status: Status, fragment: LegacyTimelineFragment): Boolean {
        val mediaUrlDispatcher = fragment.mediaUrlDispatcher
        val mediaUrlPresenter: MediaUrlPresenterImpl = fragment.mediaUrlPresenter
        for (entity in status.urlEntities) {
            if (url == entity.expandedURL) {
                // A plain link that matches a URL entity is not handled here, so the caller's
                // later checks and the browser fallback get it.
                if (mediaUrlDispatcher.isMediaUrl(entity.expandedURL)) {
                    // 一致: 画像ビューアで開く
                    logger.dd { "url: 画像URL or 動画URLだったので画像ビューア or 動画プレイヤーを開く[" + entity.expandedURL + "]" }
                    MediaUrlPresenterTwitterWrapper(mediaUrlPresenter).openMediaForTw(fragment, status, entity.expandedURL)
                    return true
                }
            }
        }
        for (entity in status.mediaEntities) {
            // Media entities are matched against `mediaURLHttps` only, so a tapped non-HTTPS media
            // URL does not match here.
            if (url == entity.mediaURLHttps) {
                // 一致: 画像ビューアで開く
                logger.dd { "media: 画像URL or 動画URLだったので画像ビューア or 動画プレイヤーを開く[" + entity.mediaURLHttps + "]" }
                MediaUrlPresenterTwitterWrapper(mediaUrlPresenter).openMediaForTw(fragment, status, entity.mediaURLHttps)
                return true
            }
        }
        for (entity in status.userMentionEntities) {
            if (url == TwitterUrlUtil.createTwitterUserUrl(entity.screenName)) {
                logger.dd { "メンションURLなのでユーザActivityを開く" }
                LaunchTwMainActivityPresenter(fragment.fennoRiaActivity!!, fragment.tabAccountId)
                    .showUserTimeline(ScreenNameTwUser(ScreenName(entity.screenName), entity.id, null))
                return true
            }
        }
        for (entity in status.hashtagEntities) {
            // Both the half-width `#` and the full-width `＃` forms are tried, because the tapped
            // search URL may be built from either sign.
            if (url == TwitterUrlUtil.createTwitterSearchUrl("#" + entity.text) || url == TwitterUrlUtil.createTwitterSearchUrl("＃" + entity.text)) {
                logger.dd { "ハッシュタグURLなので検索Activityを開く" }
                val presenter = ShowHashtagSearchActivityPresenter(fragment)
                presenter.showHashtagSearchActivity(entity.text)
                return true
            }
        }
        return false
    }

    /**
     * Opens the row's user timeline with false as the first argument; `onClickThumbnail` passes
     * true. Always returns true, so the long press counts as handled even when the row has no
     * user.
     */
    fun onLongClickThumbnail(rowData: ListData, position: Int, f: LegacyTimelineFragment): Boolean {
        val user = getDataTargetUser(rowData)
        if (user != null) {
            LaunchTwMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountId)
                .showUserTimeline(user, false)
        }
        return true
    }

    /**
     * `picturePosition` indexes the media list as rendered for this row. An index at or past its
     * end, or a row without entity support, shows nothing. The result is always true.
     */
    fun onLongClickPicture(data: ListData, position: Int, picturePosition: Int, f: LegacyTimelineFragment): Boolean {
        logger.dd { "$position, $picturePosition" }
        val entitySupport = TwFragmentUtil.getEntitySupportFromListData(data)
        if (entitySupport != null) {
            val mediaUrls: List<RenderMediaEntity> = f.mediaUrlDispatcher.getRenderMediaEntities(entitySupport)
            // Guards against a stale picture index when the rendered media list is shorter than
            // the row's thumbnails.
            if (picturePosition < mediaUrls.size) {
                val media = mediaUrls[picturePosition]
                logger.dd { "[" + picturePosition + "], url[" + media + "]" }

                val presenter = ShowTwMediaUrlSubMenuPresenter(f)
                presenter.show(entitySupport, media.url)
            }
        }
        return true
    }

    /**
     * Second half of a flow in which a user was chosen for a list that did not exist yet. After
     * the list is created, that user is added to it. A null id or name stops here, and
     * `userIdForAddList` is then not reset.
     */
    fun onTwitterListCreatedForAddMember(listId: String?, listName: String?, pagerFragmentImpl: PagerFragmentImpl) {
        logger.dd { "listId[$listId] listName[$listName]" }
        if (listId == null || listName == null) {
            logger.ee("listId or listName is null")
            return
        }

        // リストが作成されたのでさっきのユーザを追加
        viewModelScope.launch {
            // Cleared first, so that later list reads see the newly created list.
            twitterListInfo.clearListCache()
            val userId = twitterListInfo.userIdForAddList

            val presenter = TwListMemberPresenter(pagerFragmentImpl, this@TwitterFragmentViewModel)
            // `toLong` throws `NumberFormatException` if `listId` is not numeric; the coroutine
            // then fails before the cache deletion and the reset below.
            presenter.addListMemberAsync(listId.toLong(), userId)

            // 現在の @screen_name のリスト棚卸しキャッシュを削除
            val screenName = pagerFragmentViewModel.paneInfo.param.screenName
            // The stored list inventory is keyed by the tab account and the pane's screen name
            // (null when the pane has none), and it is deleted so it is rebuilt with the new
            // membership.
            val store = TwFileListsRepository(
                pagerFragmentViewModel.tabAccountIdWIN.accountId,
                screenName?.rawValue, pagerFragmentViewModel.paneInfo, logger
            ).store
            store.delete()

            // -1 marks that no user is waiting to be added.
            twitterListInfo.userIdForAddList = -1
        }
    }

    /**
     * Applies a list rename or edit everywhere it shows: the in-memory list cache, the names of
     * open list tabs, the stored list inventory for this pane's screen name, and finally the
     * `listUpdated` event for other observers.
     */
    fun reflectEditedList(mainActivityViewModel: MainActivityViewModelImpl, listId: String, listName: String?) {
        // リスト情報キャッシュをクリア
        twitterListInfo.clearListCache()

        // リストのタブの名前を変更
        val listDelegate = ListDelegate(mainActivityViewModel, logger)
        listDelegate.updateListTabName(listId, listName, PaneType.TW_LIST)

        // 現在の @screen_name のリスト棚卸しキャッシュを削除
        val screenName = pagerFragmentViewModel.paneInfo.param.screenName
        val store = TwFileListsRepository(
            pagerFragmentViewModel.tabAccountIdWIN.accountId,
            screenName?.rawValue, pagerFragmentViewModel.paneInfo, logger
        ).store
        store.delete()

        // Fired last, so observers see the renamed tabs and the cleared caches.
        mainActivityViewModel.listUpdated.call(Unit)
    }

    /**
     * Must be the first call on this ViewModel, because the lazy `logger`, `paneInfo` and
     * `paneType` all read from the value stored here.
     */
    fun onCreate(pagerFragmentViewModel: PagerFragmentViewModelImpl) {
        this.pagerFragmentViewModel = pagerFragmentViewModel
    }

    /**
     * Returns false, so the long press is not consumed, when a status row has no status or no link
     * URL. Non-status rows return true and show nothing.
     */
    fun onLongClickLinkArea(rowData: ListData, position: Int, f: LegacyTimelineFragment): Boolean {
        if (rowData.type == ListData.Type.TW_STATUS) {
            val status = rowData.castAs(StatusListData::class.java).status
            if (status == null) {
                logger.ee("status 不明[$position]")
                return false
            }
            val retweetedStatusOrStatus = status.retweetedStatusOrStatus
            // The first link URL of the retweeted original is used, while the presenter gets both
            // the row status and the original, for menu items that need either one.
            val url = LinkAreaDelegate.getFirstLinkUrl(retweetedStatusOrStatus)
            if (url == null) {
                logger.ee("url なし[$position]")
                return false
            }
            logger.dd { "url[$url]" }
            val presenter = ShowTwLinkAreaLongClickMenuPresenter(f)
            presenter.show(status, retweetedStatusOrStatus, url, position)
        }
        return true
    }

    /**
     * Tap counterpart of `onLongClickLinkArea`: opens the first link of the original tweet in the
     * external browser, and only logs for rows that have no status or link, or that are not status
     * rows.
     */
    fun onClickLinkArea(rowData: ListData, position: Int, f: LegacyTimelineFragment) {
        if (rowData.type == ListData.Type.TW_STATUS) {
            val status = rowData.castAs(StatusListData::class.java).status
            if (status == null) {
                logger.ee("status 不明[$position]")
                return
            }
            val retweetedStatusOrStatus = status.retweetedStatusOrStatus
            val url = LinkAreaDelegate.getFirstLinkUrl(retweetedStatusOrStatus)
            if (url == null) {
                logger.ee("url なし[$position]")
                return
            }
            logger.dd { "url[$url]" }
            f.fennoRiaActivity?.openExternalBrowser(url)
        } else {
            logger.ee("対象外[$position][" + rowData.type + "]")
        }
    }

    /**
     * Same user lookup as `onLongClickThumbnail`, but passes true to `showUserTimeline`.
     */
    fun onClickThumbnail(rowData: ListData, position: Int, f: LegacyTimelineFragment) {
        val user = getDataTargetUser(rowData)
        if (user != null) {
            LaunchTwMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountId)
                    .showUserTimeline(user, true)
        }
    }

    /**
     * Handles the result of an OAuth2 PKCE sign-in. A null intent, a missing screen name, or an
     * `account_id` of -1 (the default) leaves nothing to check, so it stops. `account_saved` is
     * only logged.
     */
    fun handleOAuth2PKCEResult(intent: Intent?, f: TwTimelineFragment) {
        val saved = intent?.getBooleanExtra("account_saved", false)
        val userId = intent?.getLongExtra("account_id", -1)?.takeIf { it != -1L }
        val screenName = intent?.getStringExtra("account_screen_name")
        if (userId == null || screenName == null) {
            logger.ww("認証したアカウントが不明なので続行不能")
            return
        }
        logger.dd { "認証したアカウント[$userId, @$screenName], タブのアカウント[${pagerFragmentViewModel.tabAccount}], saved[$saved]" }
        // Success means the signed-in user is the tab's account; then the pane reloads. For
        // example, signing in as id 123 on a tab for id 456 shows the wrong-account dialog
        // instead.
        if (userId == pagerFragmentViewModel.tabAccountIdWIN.accountId.valueAsLong) {
            logger.dd { "タブのアカウントで認証できたので認証成功, 認証が完了したのでリロードする" }
            f.doReload()
        } else {
            val presenter = OAuth2Presenter(f)
            presenter.showMisAccountAuthDialog(screenName)
        }
    }

    /**
     * Handles the result of the multi-select screen. The ids come from `SELECTED_ID_LIST` and the
     * action code from `ACTION` (-1 when absent). A null or empty id array does nothing, and so do
     * the color-label and invalid actions.
     */
    fun handleSelectedTweet(data: Intent, f: TwTimelineFragment) {
        val ids = data.getLongArrayExtra("SELECTED_ID_LIST")
        val action = TweetSelectType.fromInt(data.getIntExtra("ACTION", -1))

        if (ids != null && ids.isNotEmpty()) {
            when (action) {
                TweetSelectType.ACTION_REPLY -> {
                    val multiReplyUseCase = MultiReplyUseCase(f)
                    multiReplyUseCase.doMultiReply(ids)
                }
                TweetSelectType.ACTION_FAVORITE -> doMultiFavorite(ids, f)
                TweetSelectType.ACTION_SET_COLOR_LABELS -> {
                    // nop
                }
                TweetSelectType.ACTION_INVALID -> {
                    // nop
                }
            }
        }
    }

    /**
     * Uses the fragment's own `pagerFragmentViewModel` for the running-job check, so a bulk
     * favorite never overlaps another job.
     */
    private fun doMultiFavorite(ids: LongArray, fragment: TwTimelineFragment) {
        if (fragment.pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }
        MultiAddFavoriteUseCase(fragment, ids).start()
    }

    /**
     * Returns whether the long press was consumed. It is always false during a pinch zoom, so no
     * context menu pops up mid-gesture. Classic and modern pager rows start their pager with
     * `fromLongClick` true. Token and search-around pagers fall into the default branch, where
     * only debug mode shows a menu.
     */
    fun onRecyclerViewItemLongClick(data: ListData, view: View, position: Int, f: TwTimelineFragment): Boolean {
        if (f.mMultiTouchZoomingFlag) {
            // prevent context menu in pinch zoom
            return false
        }

        val type = data.type
        val id = data.id
        val recordId = data.recordId
        // Logs the row's type, position, id and record id.
        logger.ii("▼リスト長押し [${type}], [${position}], [${id}][${recordId}]")

        var processed = true

        when (data.type) {
            ListData.Type.TW_STATUS -> {
                val statusListData = data.castAs(StatusListData::class.java)
                val status = statusListData.status
                // A status row's result comes from the tap-ex or menu logic, so a menu that was
                // not shown can leave the press unconsumed.
                processed = onStatusLongClickLogic(view, status, f)
            }
            ListData.Type.TW_PAGER -> {
                // ページャー
                val pagingListData = data.castAs(PagingListData::class.java)
                startClassicPager(pagingListData, position, true, f)
            }
            ListData.Type.TW_MODERN_PAGER -> {
                // ページャー
                val pagingListData = data.castAs(ModernPagingListData::class.java)
                startModernPager(pagingListData, position, true, f)
            }
            else -> {
                // legacy data or 未対応のデータ
                processed = if (TkConfig.debugMode) {
                    val presenter = ShowCommonDebugMenuPresenter(f)
                    presenter.showDebugMenu(data)
                    true
                } else {
                    false
                }
            }
        }

        return processed
    }

    /**
     * A null status counts as consumed (true), with no menu. The tap-ex detector runs first with
     * the long-press flag true; if it handles the gesture, the menu is skipped. Otherwise the
     * result is whatever the long-press menu presenter returns.
     */
    private fun onStatusLongClickLogic(view: View, status: Status?, fragment: TwTimelineFragment): Boolean {
        if (status == null) {
            return true
        }
        val retweetedStatusOrStatus = status.retweetedStatusOrStatus
        val user = retweetedStatusOrStatus.user

        // タップ拡張アクションが処理されればメニューは出さない
        if (TimelineTapExDetector(fragment).doTapEx(view, true) {
                // Extended actions get both the row status and the retweeted original, plus the
                // original's author.
                TwitterActionTapExDispatcher(fragment, status, retweetedStatusOrStatus, user).doAction(it)
            }) {
            return true
        }
        return ShowTweetLongClickMenuPresenter(fragment).show(status, retweetedStatusOrStatus, user)
    }

    /**
     * Routes a row tap by row type and logs the time taken. A status row without a status returns
     * early, so that tap is not timed. Pager and function-button rows go back through the
     * fragment's `firePager`, and other unsupported rows are ignored.
     */
    fun onRecyclerViewItemClick(data: ListData, view: View, position: Int, f: TwTimelineFragment) {
        val startTime = System.currentTimeMillis()
        logger.ii("▼リストタップ [${data.type}], [${position}]")
        when (data.type) {
            ListData.Type.TW_STATUS -> {
                val statusListData = data.castAs(StatusListData::class.java)
                val rowStatus = statusListData.status ?: return
                val status = rowStatus.retweetedStatusOrStatus
                val user = status.user
                onStatusClickLogic(view, rowStatus, status, user, f)
            }
            ListData.Type.TW_USER -> {
                val userListData = data.castAs(UserListData::class.java)
                val user = userListData.user
                // A user row carries the user's latest status. When there is one, the tap behaves
                // like a tap on that tweet, with the same status as both row and original. Without
                // one, the profile menu is shown.
                val status = user.status
                if (status != null) {
                    onStatusClickLogic(view, status, status, user, f)
                } else {
                    // プロフィールメニューを出す
                    val presenter = ShowUserClickMenuPresenter(f)
                    presenter.show(user)
                }
            }
            ListData.Type.TW_RT_USER -> {
                // リツイートしたユーザ
                val presenter = ShowRetweetUserClickMenuPresenter(f)
                // The row is cast twice, once for the retweeting user and once for the status it
                // refers to.
                presenter.show(
                    data.castAs(RetweetUserListData::class.java).user,
                    data.castAs(RetweetUserListData::class.java).status
                )
            }
            else -> {
                // legacy data or 未対応のデータ
                if (data.type.isPagerOrFunctionButton()) {
                    f.firePager(data, position)
                }
            }
        }

        logger.ddWithElapsedTime("done[${data.type}] [{elapsed}ms]", startTime)
    }

    /**
     * Runs the extended tap action with the long-press flag false. Only when no action handled the
     * tap does it open the tweet menu, whose display time is logged.
     */
    private fun onStatusClickLogic(view: View, status: Status, retweetedStatusOrStatus: Status, user: User, fragment: TwTimelineFragment) {
        // タップ拡張アクションが処理されればメニューは出さない
        if (TimelineTapExDetector(fragment).doTapEx(view, false) {
                TwitterActionTapExDispatcher(fragment, status, retweetedStatusOrStatus, user).doAction(it)
            }) {
            return
        }

        val startTime = System.currentTimeMillis()
        ShowTweetClickMenuPresenter(fragment, ShowTweetClickMenuPresenter.OwnerType.TimelineFragment)
            .show(status, retweetedStatusOrStatus, user)
        logger.ddWithElapsedTime("shown [{elapsed}ms]", startTime)
    }

    /**
     * Adds the Twitter entries to the main menu's "other" dialog. With no activity, no entries are
     * added. The entries are: show user, user search, blocks, blocked tweets (only when there are
     * any) and no-retweet users. Each runs only when chosen.
     */
    fun addMainOtherMenuItems(ab: IconAlertDialogBuilder, f: PagerFragmentImpl) {
        val fennoRiaActivity = f.fennoRiaActivity ?: return
        // TPIcon
        val icons = TPIcons

        // ユーザ表示
        run {
            ab.addMenu(MenuIcon(icons.profile), R.string.menu_show_user) {
                val dialog = ShowTwUserSelectDialogPresenter()
                // The user picker runs in the activity's lifecycle scope, so it ends with the
                // activity rather than with this ViewModel.
                dialog.show(fennoRiaActivity, fennoRiaActivity.lifecycleScope) { screenName ->
                    val presenter = LaunchTwMainActivityPresenter(fennoRiaActivity)
                    presenter.showUserTimeline(true, screenName)
                }
            }
        }

        // ユーザー検索
        run {
            ab.addMenuByAction(MenuActionType.UserSearch) {
                var searchString: String? = null
                // When the current pane is a search timeline, its search text pre-fills the user
                // search; otherwise the search opens empty.
                if (f is SearchTimelineFragmentInterface) {
                    searchString = f.searchText
                }

                // ユーザ検索
                val presenter = LaunchTwMainActivityPresenter(fennoRiaActivity, AccountId.DEFAULT)
                presenter.showSearchUser(searchString)
            }
        }

        // ブロック一覧
        run {
            ab.addMenuByAction(MenuActionType.ShowBlocks) {
                val presenter = LaunchTwMainActivityPresenter(fennoRiaActivity, AccountId.DEFAULT)
                presenter.showBlocks()
            }
        }

        // ブロックしたツイート一覧
        run {
            // Despite the variable name, this is the main account's id, so the count and the menu
            // entry follow the main account whatever the tab shows.
            val tabAccountId = fennoRiaActivity.accountProvider.mainAccountId
            val blocksTweetIdsRepository = AppCacheTwitter.getTwBlocksTweetIdsRepository(tabAccountId)
            logger.dd { "ブロックツイート[" + blocksTweetIdsRepository.store.size + "]" }
            // The count is read when the dialog is built, so tweets blocked while the dialog is
            // open do not add the entry until it is opened again.
            if (blocksTweetIdsRepository.store.size >= 1) {
                // 件数が存在する場合のみ出す
                ab.addMenu(MenuIcon(icons.block), R.string.show_blocked_tweets) {
                    // The cast throws `ClassCastException` if the host activity is not `FennoRia`.
                    val presenter = ShowBlockTweetsPresenter(fennoRiaActivity as FennoRia)
                    presenter.show()
                }
            }
        }

        // リツイート非表示ユーザー一覧
        run {
            ab.addMenu(MenuIcon(icons.deleteRetweet), R.string.menu_show_no_retweet_users) {
                val showNoRetweetUsersPresenter = ShowNoRetweetUsersPresenter(fennoRiaActivity)
                showNoRetweetUsersPresenter.show()
            }
        }
    }

    /**
     * Starts a network reload for status panes. It stops when the consumer key is invalid, or when
     * another job is running, in which case the spinner is stopped too. It may replace the reload
     * with the search-around pager. Otherwise it builds a pager from the pane and the current
     * rows, marks every row read, and launches the fetcher chosen by pane type.
     */
    private fun doLoadStatus(fragment: TwTimelineFragment) {
        if (!fragment.accountProvider.isValidTwitterConsumerKey) {
            logger.ii("ConsumerKeyが不正なので続行不可")
            return
        }
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            fragment.setSwipeRefreshLayoutRefreshing(false)
            return
        }

        val viewModel = fragment.viewModel

        // Search-around panes hold only a few seed rows until their pager has run. For example,
        // with 3 rows and a search-around pager at index 1, a pull to refresh fires that pager at
        // position 1 instead of a normal fetch. With 1 row, or some other row at index 1, the
        // normal fetch below runs.
        if (paneType == PaneType.TW_USER_TWEET
                && paneInfo.param.searchAroundTweetsMode
                && viewModel.statusListSize <= 3
        ) {
            // 「前後のツイートを検索する」のときの先頭3件程度の状態でのリロード
            logger.dd {
                "「前後のツイートを検索する」を" +
                        "実行する[${viewModel.statusListSize}]"
            }
            // DBの ListData からページャを取得してページャを発動させる
            if (viewModel.statusListSize >= 2) {
                val listData = viewModel.mStatusList[1]
                if (listData is SearchAroundTweetsPagerListData) {
                    firePagerIn(listData, 1, fragment)
                    return
                }
            }
        }

        // Twitter4Jのページャを生成
        val paging = TwMakeNewPagerUseCase(logger)
            .makeNewPager(paneInfo, viewModel.mStatusList, fragment.tabAccountId)

        // 全ツイートを既読にする
        viewModel.setAllStatusRead()

        // Used only for `tweetGetCount` in the quoted-tweets-of-tweet branch.
        val config = TPConfig(logger)

        // 更新
        val scrollPositionInfo = TPConfig.scrollPosTypeForNewFetch.toScrollPosType

        // The fetch runs in the fragment's coroutine context, so it ends with the fragment.
        fragment.launch(fragment.coroutineContext) {
            when (paneType) {
                PaneType.TW_BOOKMARK -> {
                    val loader = GraphQLTwitterFetcher(fragment)
                    loader.fetchAsync(paging, scrollPositionInfo)
                }
                PaneType.TW_LIKE -> {
                    val loader = GraphQLTwitterFetcher(fragment)
                    loader.fetchAsync(paging, scrollPositionInfo)
                }
                PaneType.TW_USER_TWEET -> {
                    val loader = GraphQLUserTweetsFetcher(fragment)
                    loader.fetchAsync(paging, scrollPositionInfo)
                }
                PaneType.TW_HOME_TIMELINE -> {
                    val loader = HomeTimelineGraphQLFetcher(fragment)
                    loader.fetchAsync(paging, scrollPositionInfo)
                }
                PaneType.TW_RT_OF_ME, PaneType.TW_QUOTED_TWEETS_OF_USER -> {
                    val loader = ClassicTwitterFetcher(fragment)
                    loader.fetchAsync(paging, scrollPositionInfo)
                }
                // This fetcher ignores the built pager: it starts from null with the configured
                // tweet count.
                PaneType.TW_QUOTED_TWEETS_OF_TWEET -> {
                    val getCount = config.tweetGetCount
                    val loader = QuotedTweetsOfTweetFetcher(fragment)
                    loader.fetchAsync(null, getCount, scrollPositionInfo)
                }
                else -> {
                    val loader = GraphQLTwitterFetcher(fragment)
                    loader.fetchAsync(paging, scrollPositionInfo)
                }
            }
        }
    }

    /**
     * Decides whether this pane gets an initial DB load, then asks the fragment's shared delegate
     * to run the fragment's `doStartInitialDBLoader` as the callback. Search panes load only as a
     * pinned tab or inside a user-timeline deck. Retweet-user panes load from the network instead.
     * Types that are not listed return here.
     */
    fun startInitialDBLoader(f: LegacyTimelineFragment) {
        logger.dd { "start" }

        when (paneType) {
            PaneType.TW_SEARCH -> {
                // 検索のDB対応はタブ化した検索タブのみ
                if (f.isPinnedSearchTab()) {
                    // タブ化済みの検索タブ
                    logger.dd { "タブ化した検索タブなのでDBロードする" }
                } else {
                    // タブ化されていない検索タブの場合
                    // ユーザーTLもこちらのブロック
                    if (f.mainActivityViewModel.intentData.deckType == DeckType.TW_USERTIMELINE) {
                        // ユーザーTL
                        logger.dd { "ユーザーTLなのでDBロードする" }
                    } else {
                        logger.dd { "タブ化した検索タブやユーザーTLではないのでDBロードしない: deckType[${f.mainActivityViewModel.intentData.deckType}]" }
                        return
                    }
                }
            }
            PaneType.TW_RT_USERS -> {
                // Loads retweeting users only into an empty list, so returning to an already
                // filled pane does not load them again.
                if (f.viewModel.statusListSize == 0) {
                    // statusListSizeが0の場合に限り処理する

                    // リツイートしたユーザーをDB取得
                    LoadInitialRetweetedUsersUseCase(f).load()
                }
                // Returns in both cases, so retweet-user panes never go through the DB loader
                // callback from here.
                return
            }
            PaneType.TW_LIKE, PaneType.TW_BOOKMARK,
            PaneType.TW_LIST, PaneType.TW_REPLY,
            PaneType.TW_QUOTED_TWEETS_OF_USER, PaneType.TW_SEARCH_USER,
            PaneType.TW_SEARCH_EDITION_HOME,
            PaneType.TW_HOME_TIMELINE, PaneType.TW2_HOME_TIMELINE,
            PaneType.TW_BLOCKS, PaneType.TW_TREND,
            PaneType.TW_CONVERSATION,
            PaneType.TW_PROFILE, PaneType.TW_RT_OF_ME,
            PaneType.TW_QUOTED_TWEETS_OF_TWEET,
            PaneType.TW_USER_TWEET
            -> {
                logger.dd { "サポートしている種別なのでロード開始" }
            }
            // 未対応のもの
            PaneType.INVALID -> {
                logger.ee("非サポート[$paneType]")
                return
            }
            else -> {
                // Other pane types run their own initial load in their fragments, so nothing is
                // started here.
                logger.dd { "各Fragmentで実装済み[$paneType]" }
                return
            }
        }

        // The delegate gets the current load state along with the callback, and decides from that
        // state whether to run it.
        f.sharedTimelineFragmentDelegate.startInitialDBLoader(f.viewModel.dbLoadState) {
            f.doStartInitialDBLoader()
        }
    }

    /**
     * Runs the DB load at most once: any state other than `NotYet` cancels it. Search-around user
     * panes use their own use case instead. Otherwise, for DB-storable Twitter panes, home-like
     * timelines use `SimpleDBLoader`, profile- and user-tweet-like panes use `UserTweetsDBLoader`,
     * and id-only panes load nothing.
     */
    fun doStartInitialDBLoader(f: LegacyTimelineFragment) {
        logger.dd { "start" }

        if (f.viewModel.dbLoadState.state != DBLoadState.State.NotYet) {
            logger.dd { "cancel by DBLoader Running [${f.viewModel.dbLoadState}]" }
            return
        }

        // Checked before the DB path, so a user-tweet pane in search-around mode never reaches
        // `UserTweetsDBLoader` from here.
        if (paneType == PaneType.TW_USER_TWEET && paneInfo.param.searchAroundTweetsMode) {
            LoadInitialListForSearchAroundTweetsUseCase(f).init()
            return
        }

        // Launched in `viewModelScope`; the fragment passed in is kept by the loaders until they
        // finish.
        viewModelScope.launch {
            // タイムラインのロード処理
            val l = logger

            // Pane types that are not DB-storable, or not Twitter, fall through and nothing is
            // loaded.
            if (paneInfo.isDBStorableType) {
                l.dd { "DBLoader開始, dbLoadState[" + f.viewModel.dbLoadState + "]" }
                if (paneType.serviceType == ServiceType.Twitter) {
                    // Twitterの種別毎に分岐
                    when (paneType) {
                        PaneType.TW_SEARCH,
                        PaneType.TW_REPLY,
                        PaneType.TW_QUOTED_TWEETS_OF_USER,
                        PaneType.TW_QUOTED_TWEETS_OF_TWEET,
                        PaneType.TW_RT_OF_ME,
                        PaneType.TW_LIKE,
                        PaneType.TW_BOOKMARK,
                        PaneType.TW_HOME_TIMELINE,
                        PaneType.TW2_HOME_TIMELINE,
                        PaneType.TW_LIST -> {
                            // ホームTLと同様
                            val loader = SimpleDBLoader(f, f.viewModel)
                            loader.loadDbAsync()
                        }
                        PaneType.TW_PROFILE,
                        PaneType.TW_CONVERSATION,
                        PaneType.TW_SEARCH_USER,       // ユーザ検索
                        PaneType.TW_SEARCH_EDITION_HOME,
                        PaneType.TW_TREND,
                        PaneType.TW_BLOCKS,
                        PaneType.TW_RT_USERS,
                        PaneType.TW_USER_TWEET -> {
                            val loader = UserTweetsDBLoader(f)
                            loader.loadDbAsync()
                        }
                        // These panes keep only ids, so there is no timeline to read from the DB.
                        PaneType.TW_FOLLOW,
                        PaneType.TW_FOLLOWER,
                        PaneType.TW_LISTS,
                        PaneType.TW_LISTS_MEMBERSHIPS,
                        PaneType.TW_LIST_SUBSCRIBERS,
                        PaneType.TW_LIST_MEMBER,
                        PaneType.TW_COLOR_LABEL_MEMBER -> {
                            // IDだけ
                            return@launch
                        }
                        PaneType.TW2_PROFILE -> {
                            l.ee("no support")
                            return@launch
                        }
                        PaneType.INVALID -> {
                            // 未対応のもの
                            l.ee("no support")
                            return@launch
                        }
                        else -> {
                            return@launch
                        }
                    }
                }
            }
        }
    }

    /**
     * Pull-to-refresh handler. It does nothing without an activity. Under cookie auth, a
     * restricted pane replaces its rows with a notice, and the spinner is stopped. Status panes
     * reload through `doLoadStatus` and retweet-user panes through `doLoadRetweetedUsers`; other
     * pane types do nothing.
     */
    fun onRefresh(f: TwTimelineFragment) {
        logger.dd { "** TimelineFragment.onRefresh" }

        if (f.activity == null) {
            return
        }

        // The list has already been replaced by the time this returns true, so the adapter is
        // notified to show the single notice row.
        if (restrictIfCookieAuth(f.viewModel.mStatusList)) {
            f.setSwipeRefreshLayoutRefreshing(false)
            f.viewModel.notifyListDataChanged()
            return
        }

        when (paneType) {
            PaneType.TW_BLOCKS,
            PaneType.TW_PROFILE,
            PaneType.TW_REPLY,
            PaneType.TW_QUOTED_TWEETS_OF_USER,
            PaneType.TW_QUOTED_TWEETS_OF_TWEET,
            PaneType.TW_RT_OF_ME,
            PaneType.TW_SEARCH,
            PaneType.TW_SEARCH_USER,
            PaneType.TW_TREND,
            PaneType.TW_HOME_TIMELINE,
            PaneType.TW2_HOME_TIMELINE,
            PaneType.TW_LIKE,
            PaneType.TW_BOOKMARK,
            PaneType.TW_SEARCH_EDITION_HOME,
            PaneType.TW_LIST,
            PaneType.TW_USER_TWEET
            -> {
                doLoadStatus(f)
            }
            PaneType.TW_RT_USERS -> {
                // リツイートしたユーザ
                doLoadRetweetedUsers(f)
            }
            else -> {
                // nothing
            }
        }
    }

    /**
     * The running-job check comes before the clear, so a refresh during another job keeps the
     * current rows instead of leaving an empty list.
     */
    private fun doLoadRetweetedUsers(fragment: LegacyTimelineFragment) {
        logger.dd { " 削除して取得開始" }
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }

        // Emptied first, so the reloaded user list replaces the old one rather than being appended
        // to it.
        fragment.viewModel.statusListOperator.clear()

        // ユーザ一覧を取得してアダプタにセット
        LoadInitialRetweetedUsersUseCase(fragment).load()
    }

    /**
     * Changes the passed list in place. When the pane is restricted, every row is replaced by one
     * label row with id -1, and the method returns true. Otherwise the list is untouched, and it
     * returns false.
     */
    fun restrictIfCookieAuth(mStatusList: LinkedList<ListData>): Boolean {
        if (isRestrictedPaneTypeIfCookieAuth()) {
            mStatusList.clear()
            mStatusList.add(SimpleLabelListData("このエディションでは表示できません", -1))
            return true
        }
        return false
    }

    /**
     * Only cookie-auth accounts are ever restricted. For them, list, like, bookmark, home, search,
     * lists and user-tweet panes are allowed, and any other type is blocked. For example, a
     * cookie-auth account on a profile pane gives true, while a non-cookie account always gives
     * false.
     */
    fun isRestrictedPaneTypeIfCookieAuth(): Boolean {
        // The account is looked up for the tab's account id on each call.
        val account = accountRepository.getAccountByAccountId(pagerFragmentViewModel.tabAccountIdWIN)
        if (account.isCookieAuth()) {
            return when (paneType) {
                PaneType.TW_LIST,
                PaneType.TW_LIKE,
                PaneType.TW_BOOKMARK,
                PaneType.TW_HOME_TIMELINE,
                PaneType.TW_SEARCH,
                PaneType.TW_LISTS,
                PaneType.TW_USER_TWEET
                -> {
                    logger.dd { "クッキー認証: $paneType は許可する" }
                    false
                }
                else -> {
                    logger.ii("クッキー認証: $paneType は許可しない")
                    true
                }
            }
        }
        return false
    }

    /**
     * Returns the index of the first status row whose retweeted original (or the status itself)
     * has the target id, or -1 when there is none. Non-status rows still count towards the index.
     * For example, [label, retweet of 100, status 100] with target 100 gives 1.
     */
    fun findStatusItemPosition(targetStatusId: Long, mStatusList: LinkedList<ListData>): Int {
        var index = 0
        for (item in mStatusList) {
            val status = (item as? StatusListData)?.status
            if (status != null) {
                if (status.retweetedStatusOrStatus.id == targetStatusId) {
                    return index
                }
            }
            index++
        }
        return -1
    }

    /**
     * Runs the new-reply loader only in the full edition, only on a tab of the main account, and
     * only when more than 60 whole seconds have passed since the last load.
     */
    fun startNewReplyTopDataLoaderIfTimeHasElapsed(mainActivityViewModel: MainActivityViewModelImpl, context: Context) {
        if (!mainActivityViewModel.editionType.isFull()) {
            return
        }

        val mainAccountIdWIN = accountProvider.mainAccountIdWIN
        val tabAccountIdWIN = pagerFragmentViewModel.tabAccountIdWIN
        logger.dd { "account: fragment[$tabAccountIdWIN], mein[$mainAccountIdWIN]" }
        if (tabAccountIdWIN != mainAccountIdWIN) {
            logger.ii("メインアカウントのタブではないので新着判定はしない")
            return
        }

        // 前回の取得から60秒を超えていれば新着リプライを取得する
        val notificationData = NotificationData.of(mainAccountIdWIN, logger)
        val now = System.currentTimeMillis()
        // Integer division drops the fraction. Since the check is strictly greater than 60, 60,999
        // ms gives 60 and does not run, while 61,000 ms gives 61 and does.
        val elapsedSec = (now - notificationData.replyTopStatusLoadedTime) / 1000
        logger.dd { "before elapsed[${elapsedSec}sec]" }
        if (elapsedSec > 60L) {
            logger.dd { "start" }
            NewReplyLoader(pagerFragmentViewModel, mainActivityViewModel, context).start()
            // The time is saved right after the start call, so another tab or resume within 60
            // seconds skips the loader even if this load is still running.
            notificationData.replyTopStatusLoadedTime = now
            notificationData.saveReplyTopData()
        }
    }
}
