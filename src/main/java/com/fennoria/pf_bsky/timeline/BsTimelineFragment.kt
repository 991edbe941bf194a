/*
 * Shows one Bluesky timeline pane inside the pager as a Compose screen bound to
 * BsTimelineFragmentViewModel, and turns what that screen asks for into presenter, activity and
 * download calls. The view model emits Effect values, which collectFlows collects while the view
 * is started and executeEffect dispatches one at a time; mute changes and each resume also trigger
 * a redraw. Lifecycle callbacks, task cancelling, dialog closing and bottom-toolbar clicks are
 * forwarded to LazyColumnFragmentDelegate, which also receives collectFlows as a callback from
 * onViewCreated. The menu hooks read paneType and paneInfo.param to decide which options appear,
 * and changeSearchKeyword writes that same param before forcing a reload.
 */
package com.fennoria.pf_bsky.timeline

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.material3.MaterialTheme
import androidx.fragment.app.viewModels
import androidx.fragment.compose.content
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fennoria.core.DBLoadState
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addItemByAction
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core.util.SaveFileDisplayNameProvider
import com.fennoria.core_bsky.BsRenderMediaUtil
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.getLikedByMe
import com.fennoria.core_bsky.presenter.LaunchBsMainActivityPresenter
import com.fennoria.core_bsky.presenter.ShowBsUserListMemberPresenter
import com.fennoria.core_bsky.getRepostedByMe
import com.fennoria.core_compose.myComposeTheme
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.DeckType
import com.fennoria.domain.FuncColor
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneParam
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.domain_bsky.BsFeed
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.MenuIcon
import com.fennoria.pf_api.AutoUpdatableFragmentInterface
import com.fennoria.pf_api.SearchTimelineFragmentInterface
import com.fennoria.pf_bsky.MediaUrlPresenterBlueskyWrapper
import com.fennoria.pf_bsky.createDisplayNameOfPost
import com.fennoria.pf_bsky.timeline.loader.BlueskyDBLoader
import com.fennoria.pf_bsky.timeline.presenter.BsLikePresenter
import com.fennoria.pf_bsky.timeline.presenter.BsRepostPresenter
import com.fennoria.pf_bsky.timeline.presenter.ShowBsHashtagSubMenuPresenter
import com.fennoria.pf_bsky.timeline.presenter.ShowBsLikedUsersPresenter
import com.fennoria.pf_bsky.timeline.presenter.ShowBsLinkAreaLongClickMenuPresenter
import com.fennoria.pf_bsky.timeline.presenter.ShowBsMediaUrlSubMenuPresenter
import com.fennoria.pf_bsky.timeline.presenter.ShowBsNotificationClickMenuPresenter
import com.fennoria.pf_bsky.timeline.presenter.ShowBsReplyActivityPresenter
import com.fennoria.pf_bsky.timeline.presenter.ShowBsRepostUsersPresenter
import com.fennoria.pf_bsky.timeline.presenter.ShowBsStatusClickMenuPresenter
import com.fennoria.pf_bsky.timeline.presenter.ShowBsUserSubMenuPresenter
import com.fennoria.pf_bsky.timeline.presenter.ScreenNameBsUserBasicWIN
import com.fennoria.pf_bsky.timeline.presenter.ShowHideReadRepostsConfigDialogPresenter
import com.fennoria.pf_bsky.timeline.presenter.ShowRepliesConfigDialogPresenter
import com.fennoria.pf_bsky.timeline.presenter.ToggleFeedPinnedPresenter
import com.fennoria.pf_bsky.timeline.util.BsTimelineFragmentUtil
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.lazy_column.LazyColumnForceReloadUseCase
import com.fennoria.pf_core.lazy_column.LazyColumnFragmentDelegate
import com.fennoria.pf_core.presenter.RecyclerViewPresenter
import com.fennoria.public_resource.R
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.core.C
import com.fennoria.shared_core.SharedAppCache
import com.fennoria.shared_core.util.MediaDownloadWorker
import com.fennoria.shared_core.util.SpannableRange
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import quickaction.QuickAction
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

class BsTimelineFragment :
    PagerFragmentImpl(),
    SearchTimelineFragmentInterface,
    AutoUpdatableFragmentInterface {
    /**
     * Created on first access with this fragment as owner; onCreate hands it the view model, and
     * most lifecycle callbacks below forward to it.
     */
    val fragmentDelegate by lazy {
        LazyColumnFragmentDelegate(this)
    }
    /**
     * Scoped to this fragment by viewModels(), so it outlives configuration changes and is shared
     * by the Compose screen, the effect dispatcher and the menu builders.
     */
    val viewModel by viewModels<BsTimelineFragmentViewModel>()
    override val blueskyFragmentViewModel by viewModels<BlueskyFragmentViewModel>()

    /**
     * Built lazily with the fragment's logger the first time it is read.
     */
    override val mRecyclerViewPresenter by lazy {
        RecyclerViewPresenter(logger)
    }

    /**
     * Valid only once a view exists, because every coroutine here runs in viewLifecycleOwner's
     * scope and is cancelled when the view is destroyed.
     */
    private fun collectFlows() {
        // 強制リロードイベント監視
        fragmentDelegate.observeForceReloadEvent(viewModel)

        // 実行イベント
        fragmentDelegate.commonCollectFlows(viewModel)

        // Inside repeatOnLifecycle the two collectors are cancelled when the view drops below
        // STARTED and relaunched when it returns, so effects and mute events are not handled while
        // the fragment is in the background.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.effect.collect { effect ->
                        executeEffect(effect)
                    }
                }

                launch {
                    eventBus.userMuteStatusChanged.collect { name ->
                        logger.dd { "ユーザーのミュート状態変更: @$name" }
                        // mute status changed, so reset the cached mute results
                        SharedAppCache.sMuteStatusIdCache.evictAll()
                        // The redraw comes after the eviction so the redrawn rows work out their
                        // mute status again instead of reading the evicted results.
                        viewModel.redraw()
                    }
                }
            }
        }

        // 再描画
        viewLifecycleOwner.lifecycleScope.launch {
            // Uses the fragment's own lifecycle rather than the view's, so the block runs again on
            // every entry into RESUMED, giving one redraw per resume.
            this@BsTimelineFragment.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                logger.dd("start")
                viewModel.redraw()
            }
        }
    }

    /**
     * Maps each Effect from the view model onto exactly one action. Most branches build a fresh
     * presenter with this fragment as host, so no presenter state carries over from one effect to
     * the next. Being internal, other code in this module can feed effects in directly.
     */
    internal fun executeEffect(effect: BsTimelineFragmentViewModel.Effect) {
        logger.dd { "effect: $effect" }
        when (effect) {
            is BsTimelineFragmentViewModel.Effect.ShowReplyActionPresenter ->
                ShowBsReplyActivityPresenter(this)
                    .showReplyActivityWithThreadgateCheck(effect.status)
            is BsTimelineFragmentViewModel.Effect.ShowRepostActionPresenter -> {
                // Works as a toggle: a post the account has already reposted goes to removal, and
                // any other post goes to a new repost. Either presenter call may ask for
                // confirmation first.
                if (effect.status.post.getRepostedByMe()) {
                    BsRepostPresenter(this).removeRepostWithConfirmDialogIfNeeded(effect.status)
                } else {
                    BsRepostPresenter(this).repostWithConfirmDialogIfNeeded(effect.status)
                }
            }
            is BsTimelineFragmentViewModel.Effect.ShowLikeActionPresenter -> {
                // Same toggle rule as reposts, keyed on whether the account has already liked the
                // post.
                if (effect.status.post.getLikedByMe()) {
                    BsLikePresenter(this).removeLikeWithConfirmDialogIfNeeded(effect.status)
                } else {
                    BsLikePresenter(this).likeWithConfirmDialogIfNeeded(effect.status)
                }
            }
            is BsTimelineFragmentViewModel.Effect.ShowRepostedUsers ->
                ShowBsRepostUsersPresenter(this).showRepostUsers(effect.status)
            is BsTimelineFragmentViewModel.Effect.ShowRepostedUsersOrQuotedPostsSelectMenu ->
                ShowBsRepostUsersPresenter(this).showRepostUsers(effect.status)
            is BsTimelineFragmentViewModel.Effect.ShowLikedUsers ->
                ShowBsLikedUsersPresenter(this).showLikedUsers(effect.status)
            is BsTimelineFragmentViewModel.Effect.ShowMediaActivity ->
                showMedia(effect.status, effect.index)
            is BsTimelineFragmentViewModel.Effect.ShowMediaContextMenu ->
                ShowBsMediaUrlSubMenuPresenter(this).show(effect.status, effect.index)
            is BsTimelineFragmentViewModel.Effect.ShowVideoPlayer ->
                showVideoPlayer(effect.status)
            is BsTimelineFragmentViewModel.Effect.ShowVideoContextMenu ->
                ShowBsMediaUrlSubMenuPresenter(this).showVideoSubMenu(effect.status)
            is BsTimelineFragmentViewModel.Effect.OnClickStatus -> {
                val status = effect.status
                // doTapEx gets the horizontal tap position as a ratio and false for a plain click.
                // When it acts on the tap, it calls the lambda with an action, which
                // BlueskyActionTapExDispatcher runs against the post.
                val tapEx = BlueskyTapDetector(logger)
                if (!tapEx.doTapEx(effect.xRatio, false) { action ->
                        val target = effect.status
                        // A new dispatcher is built for each action, with the post and its author
                        // passed separately.
                        BlueskyActionTapExDispatcher(this, target, target.post.author)
                            .doAction(action)
                    }
                ) {
                    // 処理されなかったので、従来のメニュー処理へ
                    ShowBsStatusClickMenuPresenter(this).showClickMenu(status)
                }
            }
            is BsTimelineFragmentViewModel.Effect.OnLongClickStatus -> {
                val status = effect.status
                val tapEx = BlueskyTapDetector(logger)
                // Same as the click case, but with true for a long click; the click menu is the
                // fallback here too.
                if (!tapEx.doTapEx(effect.xRatio, true) { action ->
                        val target = effect.status
                        BlueskyActionTapExDispatcher(this, target, target.post.author)
                            .doAction(action)
                    }
                ) {
                    // 処理されなかったので、従来のデフォルト処理へ
                    ShowBsStatusClickMenuPresenter(this).showClickMenu(status)
                }
            }
            is BsTimelineFragmentViewModel.Effect.ShowUserContextMenu ->
                ShowBsUserSubMenuPresenter(this, viewModel).showUserSubMenu(ScreenNameBsUserBasicWIN(effect.user))
            is BsTimelineFragmentViewModel.Effect.ShowUserContextMenu2 ->
                ShowBsUserSubMenuPresenter(this, viewModel).showUserSubMenu(ScreenNameBsUserBasicWIN(effect.user))
            is BsTimelineFragmentViewModel.Effect.ShowUserTimeline ->
                BsTimelineFragmentUtil.showUser(effect.user, effect.showProfile, this)
            is BsTimelineFragmentViewModel.Effect.ShowConversation ->
                LaunchBsMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN)
                    .showConversation(effect.post)
            is BsTimelineFragmentViewModel.Effect.ShowFeed ->
                LaunchBsMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN)
                    .showFeed(effect.feed.feed)
            is BsTimelineFragmentViewModel.Effect.ShowList ->
                LaunchBsMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN)
                    .showUserList(effect.list)
            is BsTimelineFragmentViewModel.Effect.ToggleFeedPinned ->
                ToggleFeedPinnedPresenter(this).toggleFeedPinned(effect.feed)
            is BsTimelineFragmentViewModel.Effect.ShowNotificationContextMenu ->
                ShowBsNotificationClickMenuPresenter(this).showClickMenu(effect.item)
            is BsTimelineFragmentViewModel.Effect.OpenExternalBrowser ->
                viewLifecycleOwner.lifecycleScope.launch {
                    // openUrl runs in a coroutine on the view lifecycle scope, so it is cancelled
                    // if the view is destroyed before it finishes.
                    BsTimelineFragmentUtil.openUrl(this@BsTimelineFragment, effect.url)
                }
            is BsTimelineFragmentViewModel.Effect.ShowUrlSubMenu ->
                mainUseCaseProvider.showUrlSubMenu(
                    requireActivity(),
                    effect.url,
                    null
                )
            is BsTimelineFragmentViewModel.Effect.ShowLinkAreaSubMenu ->
                ShowBsLinkAreaLongClickMenuPresenter(this).show(effect.external)
            is BsTimelineFragmentViewModel.Effect.ShowSearchActivity ->
                LaunchBsMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN)
                    .showSearch(effect.query, null)
            is BsTimelineFragmentViewModel.Effect.ShowUserSearchActivity ->
                LaunchBsMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN)
                    .showUserSearch(effect.query)
            is BsTimelineFragmentViewModel.Effect.ShowHashtagSubMenu -> {
                // The hashtag menu receives the post's author as the owning account, not the
                // account of this tab.
                val ownerAccount = effect.status.post.author
                ShowBsHashtagSubMenuPresenter(this).show(effect.tag, ownerAccount)
            }
        }
    }

    /**
     * Opens the viewer on the index-th item of the list that collectRenderMediaEntities returns.
     * For example, index 1 on a post with three images starts at the second image, and all three
     * entities are passed along with the post.
     */
    private fun showMedia(
        post: FeedDefsFeedViewPost,
        index: Int,
    ) {
        logger.dd { "showMediaEvent: [${post.post.cid}], $index" }

        // 画像情報の取得
        val mediaEntities = BsRenderMediaUtil.collectRenderMediaEntities(post)
        // For a post with no collectable media, this logs an error, shows a snackbar or toast if
        // an activity is attached, and returns without opening anything.
        if (mediaEntities == null) {
            logger.ee("mediaEntities is null")
            fennoRiaActivity?.showSnackbarOrToast(tabAccountIdWIN, "添付画像が見つかりません")
            return
        }

        // 画像URLの取得
        val target = mediaEntities[index]
        val url = target.url

        // 画像表示
        val wrapper = MediaUrlPresenterBlueskyWrapper(mediaUrlPresenter)
        // The wrapper gets the chosen URL together with the full entity list and the post, so the
        // opened screen has both the starting item and the rest of the post's media.
        wrapper.openMediaForBluesky(
            requireActivity(),
            this,
            url,
            mediaEntities,
            post
        )
    }

    /**
     * Only the post is passed for video; nothing here selects a URL or index.
     */
    private fun showVideoPlayer(status: FeedDefsFeedViewPost) {
        val wrapper = MediaUrlPresenterBlueskyWrapper(mediaUrlPresenter)
        wrapper.openVideoForBluesky(requireActivity(), this, status)
    }

    /**
     * Adds pane-specific entries to the main option menu. Values such as searchText, feedUri and
     * feedName are read when the menu is built and captured by the click lambdas, which run only
     * when the user picks an entry.
     */
    override fun addMainOptionMenuItems(
        qa: QuickAction,
        deckType: DeckType
    ) {
        // 検索タブをホームタブに追加
        if (deckType in arrayOf(DeckType.HOME, DeckType.BS_SEARCH) &&
            paneType == PaneType.BS_SEARCH
        ) {
            searchText.let { searchText ->
                if (searchText.isNotEmpty()) {
                    qa.addItemByAction(requireContext(), MenuActionType.AddSearchTabToHome) {
                        mainUseCaseProvider.getAddHomeTabUseCase(requireActivity())
                            .addBsSearchTabToHome(searchText)
                    }
                }
            }
        }

        // フィードタブをホームタブに追加
        if (paneType == PaneType.BS_FEED) {
            // The feed URI and name are read once from the pane parameters and reused by both
            // entries below.
            val feedUri = paneInfo.param.feedUri
            val feedName = paneInfo.param.feedName
            qa.addItemByAction(requireContext(), MenuActionType.AddToHomeTab) {
                // フィードに参照先アカウント「デフォルトアカウント」を指定する
                mainUseCaseProvider.getAddHomeTabUseCase(requireActivity())
                    .addBsFeedToHome(
                        feedUri,
                        feedName,
                        AccountIdWIN.DEFAULT,
                        tabAccountIdWIN
                    )
            }
            // Opens the web URL that BsFeed.getFeedUrl builds from the same feed URI.
            qa.addItemByAction(requireContext(), MenuActionType.OpenBrowser) {
                fennoRiaActivity?.openExternalBrowser(BsFeed.getFeedUrl(feedUri))
            }
        }

        // リストタブをホームタブに追加
        if (paneType == PaneType.BS_LIST) {
            // This entry is offered whether or not listUri is set. Any exception inside, including
            // one from the non-null assertion on listUri, is logged and passed to
            // pagerFragmentViewModel.handleException instead of escaping the click handler.
            qa.addItemByAction(requireContext(), MenuActionType.ShowListMember) {
                try {
                    ShowBsUserListMemberPresenter(fennoRiaActivity!!, tabAccountIdWIN)
                        .showListMember(paneInfo.param.listUri!!)
                } catch (e: Exception) {
                    logger.ee(e)
                    pagerFragmentViewModel.handleException(e)
                }
            }
            // The add-to-home and browser entries exist only when the pane has a list URI.
            paneInfo.param.listUri?.let { listUri ->
                val listName = paneInfo.param.listName
                qa.addItemByAction(requireContext(), MenuActionType.AddListToHomeTab) {
                    // リストに参照先アカウント「デフォルトアカウント」を指定する
                    val addHomeTabUseCase =
                        mainUseCaseProvider.getAddHomeTabUseCase(requireActivity())
                    addHomeTabUseCase.addBsListToHome(
                        listUri,
                        listName!!,
                        AccountIdWIN.DEFAULT,
                        tabAccountIdWIN
                    )
                }
                // The URL is built once when the menu is created, and the browser entry opens it
                // on click.
                val url = Bsky4JUtil.makeListUrl(listUri)
                qa.addItemByAction(requireContext(), MenuActionType.OpenBrowser) {
                    fennoRiaActivity?.openExternalBrowser(url!!)
                }
            }
        }
    }

    /**
     * Delegates entirely to the shared Bluesky view model, passing this fragment as host.
     */
    override fun addMainOtherMenuItems(ab: IconAlertDialogBuilder) {
        blueskyFragmentViewModel.addMainOtherMenuItems(ab, this)
    }

    override fun addHomeTabConfigMenuItems(
        ab: IconAlertDialogBuilder,
        pi: PaneInfo
    ) {
        // do nothing
    }

    /**
     * Adds per-tab config entries: a mute toggle for panes that support muting, reply and repost
     * filters for the home timeline, and a posts-only shortcut for user-post panes that include
     * replies.
     */
    override fun addCommonTabConfigMenuItems(
        ab: IconAlertDialogBuilder,
        pi: PaneInfo
    ) {
        // Only one of the two mute entries appears, chosen by the current muteDisabledTemporarily
        // flag. Picking it flips the flag and redraws, so the list reflects the new setting at
        // once.
        if (viewModel.isMuteSupportedPaneType(paneType)) {
            if (!viewModel.muteDisabledTemporarily) {
                // ミュート処理有効 => 一時的にミュートを無効にするためのメニュー項目を追加
                ab.addMenuByAction(MenuActionType.TemporarilyDisableMute) {
                    viewModel.muteDisabledTemporarily = true
                    viewModel.redraw()
                }
            } else {
                // ミュート処理無効(一時的) => 無効にしたミュートを元に戻すためのメニュー項目を追加
                ab.addMenuByAction(MenuActionType.ReturnMuteToActive) {
                    viewModel.muteDisabledTemporarily = false
                    viewModel.redraw()
                }
            }
        }

        // リプライ設定
        val canConfigReplies = pi.type == PaneType.BS_HOME_TIMELINE && mainActivityViewModel.isHome
        // Shown only for BS_HOME_TIMELINE panes while mainActivityViewModel.isHome is true. The
        // current filter values shown in the label come from viewModel.paneInfo, while the dialog
        // is given pi.
        if (canConfigReplies) {
            val param = viewModel.paneInfo.param
            // 現在の設定値をラベルに表示しながら設定用の項目を追加
            val currentValues = mutableListOf<String>()
            // Each active filter contributes one text fragment, and a like threshold of 0 counts
            // as off.
            if (param.hideRepliesByUnfollowed) {
                currentValues.add(getString(R.string.hide_replies_by_unfollowed))
            }
            if (param.hideRepliesByLikeCount > 0) {
                currentValues.add(
                    getString(R.string.pane_name_favorite_like) + " ${param.hideRepliesByLikeCount}+"
                )
            }
            // Worked example: with hideRepliesByUnfollowed set and hideRepliesByLikeCount 5, this
            // builds "\n(<unfollowed text>, <like text> 5+)", with ", " placed only between items.
            // With no active filter the builder stays empty and the label is just the title.
            val additionalLabel =
                SpannableStringBuilder().apply {
                    if (currentValues.isNotEmpty()) {
                        append("\n(")
                        currentValues.forEachIndexed { index, s ->
                            if (index > 0) append(", ")
                            append(s)
                        }
                        append(")")
                        // The 0.9 relative-size span covers only this builder's own text, so after
                        // it is appended the title keeps its full size and only the second line is
                        // smaller.
                        SpannableRange(this, 0, length).relativeSize(0.9f)
                    }
                }
            val label =
                SpannableStringBuilder(getString(R.string.config_bluesky_replies_filter)).append(additionalLabel)

            ab.addMenu(
                MenuIcon(TPIcons.reply.withColor(FuncColor.config)),
                label
            ) {
                ShowRepliesConfigDialogPresenter(this)
                    .showRepliesConfigDialog(pi)
            }
        }

        // リポスト設定
        val canConfigReposts = pi.type == PaneType.BS_HOME_TIMELINE && mainActivityViewModel.isHome
        // Uses the same home-only condition as the reply filter. The label shows the current mode;
        // for example, Fold gives "<hide_read_reposts text>: <fold text>".
        if (canConfigReposts) {
            val param = viewModel.paneInfo.param
            val value =
                when (param.blueskyHideRepostMode) {
                    PaneParam.BlueskyHideRepostMode.Hide -> getString(R.string.hide_reposts_hide)
                    PaneParam.BlueskyHideRepostMode.Fold -> getString(R.string.hide_reposts_fold)
                    PaneParam.BlueskyHideRepostMode.Show -> getString(R.string.hide_reposts_show)
                }
            val label = getString(R.string.hide_read_reposts) + ": " + value

            ab.addMenu(
                MenuIcon(TPIcons.bsHideReposts.withColor(FuncColor.config)),
                label
            ) {
                ShowHideReadRepostsConfigDialogPresenter(this)
                    .showConfigDialog(pi)
            }
        }

        // ユーザ投稿ペインから返信を含まない（投稿のみ）設定
        val canConfigUserPostsFilter =
            pi.type == PaneType.BS_USER_POSTS &&
                pi.param.userTweetMode == PaneParam.UserTweetMode.TweetsWithReplies
        // Offered only when a user-posts pane currently includes replies. Picking it opens a
        // separate timeline for the same user from pi.param.userId and screenNameWIN; this pane
        // itself is not changed.
        if (canConfigUserPostsFilter) {
            ab.addMenu(
                MenuIcon(TPIcons.excludeReplies),
                R.string.menu_user_posts_only_posts
            ) {
                LaunchBsMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN)
                    .showUserOnlyTimeline(pi.param.userId, pi.param.screenNameWIN!!, false)
            }
        }
    }

    /**
     * The steps run in order inside one coroutine: the text flow is updated first, then the stored
     * param and its JSON, then a forced reload. A null keyword becomes an empty string in the text
     * flow but is stored as null in paneInfo.param.searchName.
     */
    override fun changeSearchKeyword(searchName: String?) {
        // viewLifecycleOwner throws when the fragment has no view, so this may only be called
        // while the view exists.
        viewLifecycleOwner.lifecycleScope.launch {
            // 検索EditTextを変更
            logger.dd { "検索Editに反映する" }
            viewModel.searchText.emit(searchName ?: "")

            // PaneInfo も更新
            logger.dd { "paneInfo も変更する [${paneInfo.param.searchName}] => [$searchName]" }
            paneInfo.param.searchName = searchName
            // Re-serialises the pane data after the in-place edit to paneInfo.param, so the JSON
            // holds the new keyword too.
            pagerFragmentViewModel.recreatePaneInfoJson()

            // 強制リロード
            LazyColumnForceReloadUseCase(viewModel, requireContext()).start()
        }
    }

    override fun doCancelTask() {
        fragmentDelegate.doCancelTask()
    }

    /**
     * Ignores the request while isRefreshing is true, so repeated pulls or menu reloads never
     * start a second refresh on top of one already running.
     */
    override fun doReload() {
        logger.dd { "" }
        // リロード中は拒否
        if (viewModel.isRefreshing.value) {
            logger.dd { "cancel" }
            return
        }
        // 開始
        logger.dd { "start" }
        viewModel.refresh()
    }

    override fun doResetAdapter() {
        // do nothing
    }

    override fun doStartSearch(filterText: String?) {
        // do nothing
    }

    /**
     * Reads the current value of the view model's search text flow, the same flow that
     * changeSearchKeyword emits into.
     */
    override val searchText: String
        get() = viewModel.searchText.value

    override fun notifyItemChanged() {
        logger.dd { "" }
        viewModel.redraw() // notifyItemChanged相当
    }

    /**
     * Runs each time this page becomes the active pager page. The steps are, in order: redraw,
     * optional search-field focus, app bar, tab-change logic and FAB hiding.
     */
    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()

        logger.dd { "[${viewModel.dbLoadState}]" }

        // 再描画
        viewModel.redraw()

        // 検索バーへのフォーカス要求
        if (paneType == PaneType.BS_SEARCH) {
            val searchName = paneInfo.param.searchName
            // Focus is requested only for a search pane with no saved keyword, so a pane that
            // already has a query is not focused.
            if (searchName.isNullOrBlank()) {
                viewLifecycleOwner.lifecycleScope.launch {
                    logger.dd { "requestFocusEvent" }
                    viewModel.requestFocusToSearchAreaEvent.emit(Unit)
                }
            }
        }

        // AppBarLayoutを表示
        if (paneType != PaneType.BS_SEARCH) {
            // Search panes skip this call and leave the app bar as it is.
            fennoRiaActivity?.showAppBarLayoutToolbar(true)
        }

        if (viewModel.dbLoadState.state != DBLoadState.State.NotYet) {
            logger.ii("初期ロード前なのでタブ変更処理を実行しない")
            viewModel.tabChangedLogic()
        }

        // FABを隠す
        fragmentDelegate.onActivatedOnViewPagerToHideFAB()
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return fragmentDelegate.onClickBottomToolbarButton(buttonFunction)
    }

    /**
     * The view model is given the pager and main-activity view models before the delegate and the
     * shared Bluesky view model are set up, and all of this happens before any view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.dd { "start" }
        viewModel.onCreate(pagerFragmentViewModel, mainActivityViewModel)
        fragmentDelegate.onCreate(savedInstanceState, viewModel)
        blueskyFragmentViewModel.onCreate(pagerFragmentViewModel)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // content from fragment-compose returns a ComposeView; the colour scheme is taken from
        // Theme.currentTheme when the composition runs.
        return content {
            MaterialTheme(
                colorScheme = Theme.currentTheme.myComposeTheme
            ) {
                BsTimelineFragmentScreen(model = viewModel)
            }
        }
    }

    override fun onDeactivatedOnViewPager() {
        logger.dd { "deactivated" }
        super.onDeactivatedOnViewPager()
    }

    override fun onDestroy() {
        fragmentDelegate.onDestroy()
        super.onDestroy()
    }

    /**
     * The scroll position is saved on every pause, so it is current whenever the page is left or
     * the app goes to the background.
     */
    override fun onPause() {
        super.onPause()
        logger.dd("■", "start")
        viewModel.saveScrollInfo()
    }

    /**
     * Pull-to-refresh goes through doReload, so it obeys the same guard against a refresh that is
     * already running.
     */
    override fun onRefresh() {
        logger.dd { "start" }
        doReload()
    }

    /**
     * Base-class state is written first, then the delegate adds its own entries to the same
     * bundle.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        fragmentDelegate.onSaveInstanceState(outState)
    }

    /**
     * The delegate is notified before the base class starts; onStop below reverses this and
     * notifies it after the base class stops.
     */
    override fun onStart() {
        fragmentDelegate.onStart()
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        fragmentDelegate.onStop()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Flowの購読
        fragmentDelegate.onViewCreated {
            collectFlows()
        }

        // 検索語が未指定なら少し待ってから検索欄へのフォーカスを要求する
        if (paneType == PaneType.BS_SEARCH || paneType == PaneType.BS_SEARCH_USER) {
            // Focus is requested only when the main activity has a single tab and the pane has no
            // saved keyword. The 500 ms wait runs on the view scope, so it is dropped if the view
            // is destroyed meanwhile.
            if (mainActivityViewModel.tabCount == 1) {
                paneInfo.param.searchName.let { searchName ->
                    if (searchName.isNullOrBlank()) {
                        viewLifecycleOwner.lifecycleScope.launch {
                            logger.dd { "requestFocusEvent" }
                            delay(500L)
                            viewModel.requestFocusToSearchAreaEvent.emit(Unit)
                        }
                    }
                }
            }
        }

        // 起動シーケンスの経過時間のログ
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    /**
     * Reloads this pane's stored posts from the local database. It refuses unless the previous DB
     * load is Done, which also rejects calls made while a load is still running.
     */
    fun reloadStatusList() {
        logger.dd { "start" }

        // 読み込み済みチェック
        if (viewModel.dbLoadState.state != DBLoadState.State.Done) {
            logger.ii("cancel by DBLoader Running [${viewModel.dbLoadState}]")
            return
        } else {
            logger.dd { "DBLoader state OK: [${viewModel.dbLoadState}]" }
        }

        // DB読み込み状態をNotYetに変更してから非同期実行
        viewModel.dbLoadState.setNotYet()
        coroutineTarget.launch {
            // The loader runs only for pane types that can be stored in the database.
            // loadAndReplaceAsync runs on coroutineTarget, so this method returns before the load
            // ends.
            if (paneInfo.isDBStorableType) {
                logger.dd { "DBLoader開始, dbLoadState[${viewModel.dbLoadState}]" }
                val task = BlueskyDBLoader(viewModel)
                // 非同期タスク実行
                task.loadAndReplaceAsync()
            }
        }

        logger.dd { "done" }
    }

    override fun safeCloseCurrentDialog() {
        fragmentDelegate.safeCloseCurrentDialog()
    }

    /**
     * Both save methods run their body only through executeWithExternalStoragePermissionCheck.
     * Here the display name is built from the post and the image position pos, and the image is
     * fetched from mediaEntity.url.
     */
    fun saveImageWithCheck(
        mediaEntity: RenderMediaEntity,
        status: FeedDefsFeedViewPost,
        pos: Int
    ) {
        executeWithExternalStoragePermissionCheck {
            // ファイル名の生成
            val fileName =
                SaveFileDisplayNameProvider.createDisplayNameOfPost(status, pos)

            // 画像保存タスク実行
            MediaDownloadWorker.startImageDownload(
                requireActivity(),
                logger,
                mediaEntity.url,
                fileName
            )
        }
    }

    fun saveVideoWithCheck(
        status: FeedDefsFeedViewPost,
        videoUrl: String
    ) {
        // Videos always use position 0 for the name and are saved as video/mp4 with the mp4
        // extension, whatever the URL ends with.
        executeWithExternalStoragePermissionCheck {
            logger.dd { "videoUrl: $videoUrl" }

            // ファイル名の生成
            val fileName = SaveFileDisplayNameProvider.createDisplayNameOfPost(status, 0)

            // 動画保存タスク実行
            MediaDownloadWorker.startVideoDownload(
                requireActivity(),
                logger,
                videoUrl,
                "video/mp4",
                fileName,
                "mp4"
            )
        }
    }

    override fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean) {
        // do nothing
    }

    override fun showSearchSelectMenuOrStartSearchLoadTask() {
        // do nothing
    }
}
