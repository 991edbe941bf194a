/*
 * Builds and shows the menu dialog for a tapped status in a timeline pane. The public show
 * launches a coroutine and picks one of two builders. One is a reduced menu for a virtual account.
 * The other is the full menu in showAsync, which inflates one dialog layout, fills its title with
 * the author's name and avatar, and adds items to an IconAlertDialogBuilder in a fixed order,
 * depending on ownership, the pane type and what MstInstanceCompatChecker reports the instance
 * supports. Each item's action is a lambda that hands the status to another presenter. Both
 * builders store the created dialog in mDialog and pass it to setCurrentDialog, and the reduced
 * menu can reopen the full one for a status looked up on the main account.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.request.ImageRequest
import coil.size.Scale
import coil.transform.CircleCropTransformation
import com.fennoria.core.R as CoreR
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core_fediverse.CustomEmojiPickerProvider
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.toTPEmoji
import com.fennoria.core_fediverse.toUserWrap
import com.fennoria.core_fediverse.MstInstanceCompatChecker
import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.core_fediverse.presenter.MstStatusLookupDelegate
import com.fennoria.shared_core.util.getBoostable
import com.fennoria.domain_fediverse.getHumanReadableContent
import com.fennoria.shared_core.util.TPCalckeyUtil
import com.fennoria.domain.FuncColor
import com.fennoria.domain.IconSize
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPEmoji
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.getInstanceName
import com.fennoria.domain_fediverse.getScreenName
import com.fennoria.domain_fediverse.isBoost
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.SharePatternSelector
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.pf_fediverse.mst_timeline.MastodonFragmentViewModel
import com.fennoria.pf_fediverse.mst_timeline.usecase.SearchAroundTootsPresenter
import com.fennoria.pf_fediverse.mst_timeline.usecase.ShareMstTootUseCase
import com.fennoria.public_resource.R.string
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.SSUtil
import com.fennoria.shared_core.util.TPImageUtil
import com.fennoria.shared_core.util.addColorLabelItem
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.SplitTimeLogger
import jp.quasatro.util.StringUtil
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status
import org.koin.android.ext.android.inject

/**
 * トゥートのクリックメニュー表示(AlertDialog)
 */
class ShowMstTootClickMenuPresenter(
    private val f: PagerFragmentImpl,
    private val viewModel: TimelineViewModel,
    private val mastodonFragmentViewModel: MastodonFragmentViewModel,
) {
    /**
     * Assigned by both showAsync and showVirtualAccount just before show, so each menu replaces
     * the previous reference; reading it before any menu was built throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mDialog: IconAlertDialog

    /**
     * Read once at construction; supplies the pane info, account repository, virtual-account flag
     * and force-reload event used below.
     */
    val pagerFragmentViewModel: PagerFragmentViewModelImpl = viewModel.pagerFragmentViewModel
    /**
     * One instance shared by every showAsync call of this presenter, so its rendering data is
     * replaced on each show before its buttons are set up.
     */
    private val mBottomShortcutButtonPresenter =
        TootClickMenuBottomShortcutButtonPresenter(f, viewModel)

    /**
     * The view model's logger for debug lines. The local SplitTimeLogger in showAsync and
     * showVirtualAccount shadows this name, which is why showAsync reaches this one as
     * this.logger.
     */
    private val logger = viewModel.logger

    // メニュー表示
    private suspend fun showAsync(status: Status, anotherAccountStatus: Status, user: Account?) {
        // Records timing marks with add at each stage of building the menu.
        val logger = SplitTimeLogger()

        // Without an activity no menu is built; the same act serves the builder, the inflater, the
        // design-import action and the color label.
        val act = f.fennoRiaActivity ?: return
        val builder = act.createIconAlertDialogBuilderFromIconProvider()
        logger.add("before inflate")
        // Inflated with no parent because it only becomes the dialog's content through setView
        // near the end; it holds the title area and the bottom shortcut buttons.
        val view = (act.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(CoreR.layout.dialog_timeline_click_menu, null)
        logger.add("inflated")

        // Fills the title before any items are added; for a null user it returns and leaves the
        // layout's title as inflated.
        prepareTitleArea(user, view)

        // インスタンス別の挙動差異を吸収するヘルパ
        val instanceCompatChecker = f.newMstInstanceCompatChecker()
        val instanceInfo = instanceCompatChecker.instanceInfo

        val paneInfo = pagerFragmentViewModel.paneInfo

        // ログインユーザー自身か
        val myAccountIdWIN = viewModel.tabAccountIdWIN
        // The author id is first passed through aidToCalckeyIdIfCalckeyInstance with the instance
        // info, then compared with the tab account's raw id; isMyToot gates the pin, edit, redraft
        // and delete items.
        val isMyToot = TPCalckeyUtil.aidToCalckeyIdIfCalckeyInstance(user?.id ?: "", instanceInfo) == myAccountIdWIN.accountId.rawValue
        this.logger.dd { "isMyToot[$isMyToot], user?.id[${user?.id}], myAccountIdWIN.accountId[${myAccountIdWIN.accountId.rawValue}]" }

        // Counts Mastodon and Misskey accounts together; favorite and boost items get a right-side
        // account-list icon only when this is 2 or more.
        val myAccountCount = pagerFragmentViewModel.accountRepository.getAccountCount(ServiceType.Mastodon, ServiceType.Misskey)

        // Computed from status rather than anotherAccountStatus; it feeds boostable, the unboost
        // item and the bottom shortcut buttons.
        val isBoostedByMe = Mastodon4jUtil.isBoostedByMe(status, myAccountIdWIN)

        // 自分自身のトゥート
        if (isMyToot) {
            // 自分のトゥートの場合 - RTは除く
            if (!status.isBoost) {
                // ピン
                when (anotherAccountStatus.pinned) {
                    // The pin state comes from anotherAccountStatus; any value other than true
                    // selects the pin item instead of unpin.
                    true -> {
                        // unPin
                        builder.addMenu(MenuIcon(TPIcons.unpinToot), string.menu_unpin_toot) {
                            MstPinPresenter(viewModel).unpinToot(anotherAccountStatus)
                        }
                    }
                    else -> {
                        // pin
                        builder.addMenu(MenuIcon(TPIcons.pinToot), string.menu_pin_toot) {
                            MstPinPresenter(viewModel).pinToot(anotherAccountStatus)
                        }
                    }
                }
            }
            // 編集
            if (instanceCompatChecker.canEditToot()) {
                // Shown only for own statuses, boosts included, when the instance reports edit
                // support.
                builder.addMenu(MenuIcon(TPIcons.editToot), string.menu_edit) {
                    MstEditTootPresenter(viewModel).editToot(anotherAccountStatus)
                }
            }
            // delete and redraft
            if (instanceCompatChecker.canDeleteAndRedraft()) {
                val iconWithColor = TPIcons.deleteAndRedraft
                // The label gets a trailing "..." like the emoji items.
                builder.addMenu(MenuIcon(iconWithColor), "" + f.getString(string.menu_delete_and_redraft) + "...") {
                    MstEditTootPresenter(viewModel).deleteAndRedraft(anotherAccountStatus)
                }
            }
        }

        // act is non-null at this point, so the activity check inside addReplyMenu does not stop
        // the reply item here.
        addReplyMenu(builder, anotherAccountStatus, user, act)

        logger.add("after addReplyMenu")

        // Boost
        val boostable = user != null && !isBoostedByMe && anotherAccountStatus.visibility.getBoostable()
        // Boosting needs a known user, no existing boost by this account and a visibility that
        // getBoostable accepts. The same flag also goes to the bottom shortcut buttons.
        addBoostMenu(
            builder,
            status,
            anotherAccountStatus,
            user,
            isBoostedByMe,
            myAccountCount,
            boostable
        )

        // fav
        addFavoriteMenu(builder, status, anotherAccountStatus, myAccountCount)

        // Bookmark items appear only when the instance supports bookmarks.
        if (instanceCompatChecker.canBookmark()) {
            addBookmarkMenu(builder, status, paneInfo)
        }

        // emoji-reaction
        addEmojiReactionMenu(builder, anotherAccountStatus, instanceCompatChecker, status)

        // custom emojisカスタム絵文字(メッセージとリアクション)
        run {
            // Holds only emojis that have an image URL, so the item is skipped when nothing could
            // be drawn.
            var customEmojis = collectCustomEmojis(anotherAccountStatus)

            if (customEmojis.isNotEmpty()) {
                // Tapping opens the emoji property dialog with the collected list; its callback
                // passes the chosen emoji and the status to DumpJsonOfEmojiForDebugPresenter.
                builder.addMenu(MenuIcon(emojiReactionDrawable), "" + f.getString(string.menu_show_custom_emojis) + "...") {
                    // 表示できるものがあれば表示する
                    val customEmojiPickerProvider: CustomEmojiPickerProvider by f.inject()
                    customEmojiPickerProvider.showEmojiPropertyDialog(
                        f.requireActivity(), this.logger, 0, customEmojis
                    ) {
                        DumpJsonOfEmojiForDebugPresenter(f).dump(it, anotherAccountStatus)
                    }
                }
            }
        }

        // 会話表示
        builder.addMenuByAction(MenuActionType.ShowConversation) {
            val activity = f.fennoRiaActivity!!
            val tabAccountIdWIN = viewModel.tabAccountIdWIN
            // The conversation is opened for the tab's account via LaunchMstMainActivityPresenter.
            LaunchMstMainActivityPresenter(activity, tabAccountIdWIN).showConversation(anotherAccountStatus)
        }

        // このトゥート周辺の検索
        addSearchAroundTootsMenu(builder, status, user, paneInfo)

        // 他のアカウントでこのトゥートを開く
        run {
            // Keeps every Mastodon or Misskey account except the tab's own; the item appears only
            // if at least one remains, and that list plus the status URL go to the opener.
            val mastodonAccounts = pagerFragmentViewModel.accountRepository.accounts.filter {
                it.accountIdWIN != myAccountIdWIN &&
                    (it.serviceType in listOf(ServiceType.Mastodon, ServiceType.Misskey))
            }
            if (mastodonAccounts.isNotEmpty()) {
                builder.addMenu(MenuIcon(TPIcons.openByOtherAccount), string.menu_open_by_other_account) {
                    ShowNoteTootByOtherAccountPresenter(viewModel).showNoteTootByOtherAccount(
                        anotherAccountStatus.url,
                        mastodonAccounts
                    )
                }
            }
        }

        // このトゥートをBoostしたユーザの一覧を表示
        if (anotherAccountStatus.reblogsCount >= 1) {
            // Shown once the boost count is at least 1; the label is rewritten through
            // replaceTootsBoostFavorites like the search and translate labels.
            val menuText = f.getString(string.menu_show_rt_users)
            val replacedText = replaceTootsBoostFavorites(menuText)
            builder.addMenu(MenuIcon(TPIcons.viewRetweet), replacedText) {
                MstBoostPresenter(viewModel).showBoostUsers(anotherAccountStatus)
            }
        }

        // このトゥートをfavoriteしたユーザの一覧を表示
        if (anotherAccountStatus.favouritesCount >= 1) {
            // Shown once the favourite count is at least 1.
            builder.addMenu(MenuIcon(com.atermenji.android.iconicdroid.icon.EntypoIcon.STAR, FuncColor.view), string.menu_show_favorite_users_favorite) {
                ShowMstFavoritedUsersPresenter(f).showFavoritedUsers(anotherAccountStatus)
            }
        }

        // ユーザ関連
        logger.add("before addUserItems")
        // One delegate adds the user items here and later the URL/media and hashtag items, so
        // those groups keep this relative order in the menu.
        val presenter = MstClickMenuDelegate(f, mastodonFragmentViewModel)
        presenter.addUserItems(builder, user, anotherAccountStatus, status)
        logger.add("after addUserItems")

        // List管理でメニューを選択 - 対象ユーザをリストから除外
        if (paneInfo.type == PaneType.MST_LIST_MEMBER
            || (paneInfo.type == PaneType.MST_LIST && !status.isBoost)
        ) {
            // In list-member panes every row gets this item; in list panes only rows that are not
            // boosts do.
            builder.addMenu(MenuIcon(TPIcons.delete), string.menu_delete_user_from_list) {
                MstListMemberPresenter(f, mastodonFragmentViewModel).confirmRemoveListMember(user)
            }
        }

        // ブロックユーザ一覧で選択 - 対象ユーザを選択
        if (paneInfo.type == PaneType.MST_BLOCKS) {
            // Only in the blocks pane; after a confirmed unblock the callback fires
            // doForceReloadEvent so the pane reloads.
            builder.addMenuByAction(MenuActionType.UnblockUserDots) {
                MstBlockUserPresenter(viewModel).confirmUnblockUser(user) {
                    pagerFragmentViewModel.doForceReloadEvent.call()
                }
            }
        }

        // URL, メディア関連
        presenter.addURLMediaItems(builder, anotherAccountStatus)

        // Hashtag
        presenter.addHashtagItems(builder, anotherAccountStatus)

        // design URL
        StringUtil.extractURLs(anotherAccountStatus.getHumanReadableContent()).forEach {
            // Each URL in the readable content with this fixed prefix adds its own import item, so
            // two matching URLs give two items.
            if (it.startsWith("http://app.example/d/")) {
                builder.addMenu(MenuIcon(TPIcons.importDesign), string.menu_import_design) {
                    act.mainUseCaseProvider.showImportDesignConfirmDialog(act, it)
                }
            }
        }

        // トゥート削除
        if (isMyToot) {
            // Delete comes after the URL, media and hashtag items, so for own statuses it sits
            // near the end of the menu.
            builder.addMenuByAction(MenuActionType.Delete) {
                MstDeleteTootPresenter(f, viewModel).deleteToot(anotherAccountStatus)
            }
        }

        // ブラウザで開く
        builder.addMenuByAction(MenuActionType.OpenBrowser) {
            // The browser is opened through viewModel.withActivity with the status URL.
            viewModel.withActivity { it.openExternalBrowser(anotherAccountStatus.url) }
        }

        // カラーラベル
        if (user != null) {
            // A color label item is added only for a known user, keyed by the tab account's
            // instance name and the wrapped user.
            builder.addColorLabelItem(
                act, act.mainUseCaseProvider,
                pagerFragmentViewModel.tabAccountInstanceName, user.toUserWrap,
            )
        }

        // 共有 or 選択
        builder.addMenu(MenuIcon(TPIcons.shareWithOtherApps), string.menu_share_toot) {
            // A plain tap shares at once; the right-side list icon first asks for a share pattern
            // through SharePatternSelector and then shares.
            ShareMstTootUseCase(f).share(anotherAccountStatus)
        }.setRightIcon(TPIcons.listIcon) {
            // 共有パターン選択
            SharePatternSelector(f).show {
                ShareMstTootUseCase(f).share(anotherAccountStatus)
            }
        }

        // ツイート文章、または指定テキストのコピー
        builder.addMenuByAction(MenuActionType.CopyContent) {
            // Copying hands both the status and the possibly null user to
            // MstSelectCopyContentPresenter.
            MstSelectCopyContentPresenter(f).selectCopyContent(anotherAccountStatus, user)
        }

        // 翻訳
        builder.addMenu(MenuIcon(CoreR.drawable.ic_g_translate_4285f4_36dp), replaceTootsBoostFavorites(f.getString(string.menu_translate))) {
            // Its label also goes through replaceTootsBoostFavorites.
            MstTranslationPresenter(f).translateStatusWithConfirm(anotherAccountStatus)
        }

        // All items are added before the custom view is attached and the dialog is created.
        builder.setView(view)

        logger.add("after setAdapter")

        // 下ボタンセットアップ
        val renderingData = TootClickMenuBottomShortcutButtonPresenter.RenderingData(
            view,
            status,
            anotherAccountStatus,
            user,
            boostable,
            isBoostedByMe
        )
        // The rendering data must be set before setupBottomShortcutButtons because the shared
        // presenter instance still holds the data from the last show.
        mBottomShortcutButtonPresenter.setRenderingData(renderingData)
        mBottomShortcutButtonPresenter.setupBottomShortcutButtons()

        logger.add("after setup shortcut buttons")

        // Create, show, then register; item actions that call safeCloseCurrentDialog run only
        // after the dialog has been registered here.
        mDialog = builder.create()
        // show
        mDialog.show()

        logger.add("after show")

        f.setCurrentDialog(mDialog)
    }

    /**
     * Offers add only when the pane is not the bookmark pane and the status is not bookmarked;
     * otherwise remove. In the bookmark pane, for example, every row gets remove, even if
     * isBookmarked is false.
     */
    private fun addBookmarkMenu(
        builder: IconAlertDialogBuilder,
        status: Status,
        paneInfo: PaneInfo
    ) {
        // bookmark/unbookmark
        if (paneInfo.type != PaneType.MST_BOOKMARK && !status.isBookmarked) {
            builder.addMenu(
                MenuIcon(TPIcons.addBookmark),
                string.menu_add_bookmark
            ) {
                // Both bookmark actions close the menu right after starting, without waiting for
                // any confirmation.
                MstBookmarkPresenter(viewModel)
                    .bookmarkWithConfirmDialogIfNeeded(status)

                // ダイアログ閉じる
                f.safeCloseCurrentDialog()
            }
        } else {
            builder.addMenu(
                MenuIcon(TPIcons.deleteBookmark),
                string.menu_delete_bookmark
            ) {
                MstBookmarkPresenter(viewModel)
                    .unbookmarkWithConfirmDialogIfNeeded(status)

                // ダイアログ閉じる
                f.safeCloseCurrentDialog()
            }
        }
    }

    private fun addEmojiReactionMenu(
        builder: IconAlertDialogBuilder,
        anotherAccountStatus: Status,
        instanceCompatChecker: MstInstanceCompatChecker,
        status: Status,
    ) {
        // The item appears when the instance supports reactions or the status already carries
        // some, so existing reactions remain reachable without support; the support flag is passed
        // on for the presenter to choose.
        val canEmojiReaction = instanceCompatChecker.canEmojiReaction
        if (canEmojiReaction || anotherAccountStatus.emojiReactions.isNotEmpty()) {
            val titleBase = f.getString(string.menu_emoji_reaction)
            // The click lambda wraps the presenter call in runBlocking, so the call finishes on
            // the clicking thread before the lambda returns.
            builder.addMenu(MenuIcon(emojiReactionDrawable), "$titleBase...") {
                // リアクションを選択してリアクションする
                runBlocking {
                    ShowMstEmojiReactionMenuPresenter(
                        f,
                        viewModel
                    ).startEmojiReactionOrShowMenu(
                        anotherAccountStatus,
                        canEmojiReaction,
                        status.id, // オリジナルのIDを使う
                    )
                }
            }
        }
    }

    private fun addFavoriteMenu(
        builder: IconAlertDialogBuilder,
        status: Status,
        anotherAccountStatus: Status,
        myAccountCount: Int
    ) {
        // The label depends on anotherAccountStatus.isFavourited, but both main actions are
        // applied to status; only the account-list action uses anotherAccountStatus.
        val isFavorited = anotherAccountStatus.isFavourited
        val item = when (isFavorited) {
            false -> builder.addMenu(MenuIcon(TPIcons.addFavorite), string.menu_create_favorite_favorite) {
                MstFavoritePresenter(f, viewModel)
                    .addFavoriteWithConfirmDialogIfNeeded(status)

                // ダイアログ閉じる
                f.safeCloseCurrentDialog()
            }
            true -> builder.addMenu(MenuIcon(TPIcons.removeFavorite), string.menu_remove_favorite_favorite) {
                MstFavoritePresenter(f, viewModel)
                    .removeFavoriteWithConfirmDialogIfNeeded(status)

                // ダイアログ閉じる
                f.safeCloseCurrentDialog()
            }
        }
        // For example, one Mastodon and one Misskey account give a count of 2 and add the list
        // icon.
        if (myAccountCount >= 2) {
            item.setRightIcon(TPIcons.listIcon) {
                // アカウント一覧を表示してfav
                MstFavoritePresenter(f, viewModel)
                    .showAccountListAndFavorite(anotherAccountStatus)

                // ダイアログ閉じる
                f.safeCloseCurrentDialog()
            }
        }
    }

    /**
     * Boost and quote items need a known user; unboost depends only on isBoostedByMe, so it can
     * appear for a null user.
     */
    private fun addBoostMenu(
        builder: IconAlertDialogBuilder,
        status: Status,
        anotherAccountStatus: Status,
        user: Account?,
        isBoostedByMe: Boolean,
        myAccountCount: Int,
        boostable: Boolean
    ) {
        @Suppress("IfThenToSafeAccess")
        if (user != null) {
            if (boostable) {
                // Boost
                val item = builder.addMenu(MenuIcon(TPIcons.retweet), string.menu_boost) {
                    MstBoostPresenter(viewModel)
                        .boostWithConfirmDialogIfNeeded(anotherAccountStatus)

                    // ダイアログ閉じる
                    f.safeCloseCurrentDialog()
                }
                if (myAccountCount >= 2) {
                    item.setRightIcon(TPIcons.listIcon) {
                        // アカウント一覧を表示してRT
                        MstBoostPresenter(viewModel)
                            .showAccountListAndBoost(anotherAccountStatus)

                        // ダイアログ閉じる
                        f.safeCloseCurrentDialog()
                    }
                }
            }

            // The quote item appears only when this presenter reports quoting is available for the
            // status.
            MstQuoteTootPresenter(f, viewModel).let { presenter ->
                if (presenter.isQuoteTootAvailable(anotherAccountStatus)) {
                    // 引用
                    builder.addMenuByAction(MenuActionType.Quote) {
                        presenter.startQuoteToot(anotherAccountStatus)

                        // ダイアログ閉じる
                        f.safeCloseCurrentDialog()
                    }
                }
            }
        }

        // unBoost
        if (isBoostedByMe) {
            // Unboost targets status, the same object isBoostedByMe was computed from.
            builder.addMenu(MenuIcon(TPIcons.deleteRetweet), string.menu_remove_boost) {
                MstBoostPresenter(viewModel)
                    .unboostWithConfirmDialog(status)
            }
        }
    }

    private fun addReplyMenu(
        builder: IconAlertDialogBuilder,
        anotherAccountStatus: Status,
        user: Account?,
        activity: Activity?
    ) {
        // With no activity the menu simply lacks a reply item.
        if (activity == null) return

        // Always replies to everyone via replyAll, passing the user even when null.
        builder.addMenuByAction(MenuActionType.Reply) {
            MstReplyPresenter(viewModel)
                .replyAll(anotherAccountStatus, user)
        }
    }

    private fun addSearchAroundTootsMenu(
        builder: IconAlertDialogBuilder,
        status: Status,
        user: Account?,
        paneInfo: PaneInfo
    ) {
        // In a user's toots pane, only boosts get the search-around item; ordinary rows return
        // here.
        if (paneInfo.type == PaneType.MST_USER_TOOTS) {
            // ユーザツイートの場合は除外可能なら除外
            if (!status.isBoost) {
                return
            }
        }

        // このツイート周辺を検索メニュー追加
        val presenter = SearchAroundTootsPresenter(f)
        // Collects the candidate users and statuses that the search can be centered on.
        val t = presenter.gatherAroundSearchTarget(status, user)
        val orgText = f.getString(string.menu_search_around_tweets)
        val menuText = replaceTootsBoostFavorites(orgText)
        // With exactly one candidate user a plain tap starts the search; with any other count the
        // right icon lets the user pick, and both actions in that branch close the dialog.
        if (t.users.size == 1) {
            builder.addMenu(MenuIcon(TPIcons.searchAroundTweets), menuText) {
                presenter.startSearch(t)
            }
        } else {
            builder.addMenu(MenuIcon(TPIcons.searchAroundTweets), menuText) {
                presenter.startSearch(t)

                // ダイアログ閉じる
                f.safeCloseCurrentDialog()
            }.setRightIcon(TPIcons.listIcon) {
                presenter.selectSearchAroundTweetsUser(t.users, t.statuses)

                // ダイアログ閉じる
                f.safeCloseCurrentDialog()
            }
        }
    }

    /**
     * Returns the status emojis first, then reactions whose shortcode is not yet listed, then
     * account emojis whose ":shortcode:" appears in the display name. For example, display name
     * "Ann :wave:" with account emojis wave and star adds only wave. Duplicates are checked only
     * against what was already added, so the status's own emojis are not deduplicated among
     * themselves.
     */
    private fun collectCustomEmojis(anotherAccountStatus: Status): List<TPEmoji> {
        // 表示対象のカスタム絵文字を列挙
        //   emojiReactions + anotherAccountStatus.emojis + user.getEmojis
        val customEmojis = ArrayList<TPEmoji>()

        anotherAccountStatus.emojis.forEach {
            val toTPEmoji = it.toTPEmoji
            customEmojis.add(toTPEmoji)
        }

        anotherAccountStatus.emojiReactions.forEach {
            val emoji = it.toTPEmoji
            if (customEmojis.none { it.shortcode == emoji.shortcode }) {
                customEmojis.add(emoji)
            }
        }

        anotherAccountStatus.account?.emojis?.forEach { emoji ->
            // 表示名にカスタム絵文字が含まれていたら追加
            val staticDisplayName = anotherAccountStatus.account!!.displayName
            val shortcode = ":${emoji.shortcode}:"
            if (staticDisplayName.contains(shortcode)) {
                if (customEmojis.none { it.shortcode == emoji.shortcode }) {
                    // add emoji
                    customEmojis.add(emoji.toTPEmoji)
                }
            }
        }
        // 画像なしを除外
        val emojisWithUrl = customEmojis.filter { it.url.isNotEmpty() }
        return emojisWithUrl
    }

    // 機能別のアイコン
    private val emojiReactionDrawable by lazy {
        // Resolved lazily on first use, which calls requireContext; the reaction and custom-emoji
        // items share the one drawable.
        TPImageUtil.getResizedDrawable(
            f.requireContext(),
            TPIcons.emojiReactionDrawableRes,
            IconSize.DEFAULT_DIP
        )
    }

    /**
     * Builds the title from the user's screen name, adding the instance name in smaller text when
     * known, and loads the avatar into the icon; tapping either closes the dialog. A null user
     * leaves both untouched.
     */
    @SuppressLint("SetTextI18n")
    private fun prepareTitleArea(user: Account?, view: View) {
        // dialog title
        if (user == null) return

        // タイトル表示
        @Suppress("LocalVariableName")
        val title_ = view.findViewById<View>(CoreR.id.title) as TextView
        val builder = SpannableStringBuilder()
        // For screen name ann on instance host the title reads "@ann" at 0.9 size followed by
        // "@host" at 0.8; without an instance name it is plain "@ann".
        user.getInstanceName()?.let { instanceName ->
            builder.appendWith("@" + user.getScreenName()).relativeSize(0.9f)
            builder.appendWith("@$instanceName").relativeSize(0.8f)
        } ?: run {
            builder.append("@" + user.getScreenName())
        }
        title_.text = builder
        val closeListener = View.OnClickListener { f.safeCloseCurrentDialog() }
        title_.setOnClickListener(closeListener)

        // アイコン表示
        @Suppress("LocalVariableName")
        val imageView_ = view.findViewById<View>(CoreR.id.userIcon) as ImageView
        imageView_.setOnClickListener(closeListener)
        // Not focusable, so the avatar view itself does not take focus.
        imageView_.isFocusable = false
        val thumbnailUrl = user.avatar
        val imageLoader = Coil.imageLoader(imageView_.context)
        val requestBuilder = ImageRequest.Builder(imageView_.context).data(thumbnailUrl).target(imageView_)
        // The request asks for a fixed 48-dip square fitted into the view, circle-cropped when
        // TPConfig.useRoundedThumbnail is on.
        val fixedIconSize = IconSize(48).toPixel(f.requireContext())
        requestBuilder.size(fixedIconSize, fixedIconSize)
            .scale(Scale.FIT)
        if (TPConfig.useRoundedThumbnail.value) {
            requestBuilder.transformations(CircleCropTransformation())
        }
        // The load is enqueued asynchronously, so the avatar may appear after the dialog is
        // already shown.
        imageLoader.enqueue(requestBuilder.build())
    }

    /**
     * The context comes from requireContext, so this is only called while building menus.
     */
    private fun replaceTootsBoostFavorites(orgText: String): CharSequence {
        // テキストをMastodon向けの表記に置換
        return SSUtil.replaceToMastodonStyle(f.requireContext(), orgText)
    }


    private fun showMenuAsMainAccount(status: Status) {
        // Runs in the lifecycleScope, looks the status up for the main account, and on failure
        // shows a toast and stops. On success the found status serves as both statuses and its
        // account as the user, so showAsync builds the full menu for it.
        f.lifecycleScope.launch {
            val context = f.requireContext()
            val mainAccountIdWIN = f.accountProvider.mainAccountIdWIN
            logger.dd { "start: $mainAccountIdWIN" }
            val lookupDelegate = MstStatusLookupDelegate(logger, context)
            val result = lookupDelegate.findStatusOnOtherInstance(status, mainAccountIdWIN)
            if (result == null) {
                logger.dd { "lookup failed" }
                Toast.makeText(context, string.cannot_resolve_target_toot, Toast.LENGTH_SHORT).show()
                return@launch
            }
            logger.dd { "lookup done: ${result.url}" }
            showAsync(result, result, result.account)
        }
    }

    // 仮想アカウント用のメニュー表示
    private fun showVirtualAccount(status: Status, user: Account?) {
        //
        // このメソッドは基本 showAsync() と同じ。ただし使用可能なメニューは少ない。
        //

        val logger = SplitTimeLogger()

        // ダイアログ生成・表示
        val act = f.fennoRiaActivity ?: return
        // Builds a reduced menu with only URL/media, browser and share items plus an optional
        // main-account item; none of the own-status or user-specific items are added.
        val builder = act.createIconAlertDialogBuilderFromIconProvider()
        logger.add("before inflate")
        val view = (act.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(CoreR.layout.dialog_timeline_click_menu, null)
        logger.add("inflated")

        prepareTitleArea(user, view)

        // URL, メディア関連
        val presenter = MstClickMenuDelegate(f, mastodonFragmentViewModel)
        presenter.addURLMediaItems(builder, status)

        // ブラウザで開く
        builder.addMenuByAction(MenuActionType.OpenBrowser) {
            // Uses a safe call, so no browser opens when fennoRiaActivity is null at tap time.
            f.fennoRiaActivity?.openExternalBrowser(status.url)
        }

        // 共有
        builder.addMenu(MenuIcon(TPIcons.shareWithOtherApps), string.menu_share_toot) {
            ShareMstTootUseCase(f).share(status)
        }

        // 元アカウントでトゥートを開く
        if (f.accountProvider.mainAccountIdWIN.isNotDefaultAccountId()) {
            // Offered only when the main account id is not the default account id; the lookup
            // happens only when the item is tapped.
            builder.addMenu(MenuIcon(TPIcons.accounts), string.menu_act_from_main_account) {
                showMenuAsMainAccount(status)
            }
        }

        builder.setView(view)

        logger.add("after setAdapter")

        // 下ボタンは非表示
        view.findViewById<View>(CoreR.id.bottom_shortcut_buttons_wrapper)!!.visibility = View.GONE

        // The shortcut presenter never gets rendering data here; the wrapper holding its buttons
        // was hidden just above instead.
        mDialog = builder.create()
        // show
        mDialog.show()

        logger.add("after show")

        f.setCurrentDialog(mDialog)
    }

    // メニュー表示
    @SuppressLint("InflateParams")
    fun show(data: Status, status: Status, user: Account?) {
        // Launched on the view model's coroutine scope. data becomes showAsync's status and status
        // becomes anotherAccountStatus; the virtual branch uses only status and ignores data.
        viewModel.coroutineScope.launch {
            if (pagerFragmentViewModel.isMastodonVirtualAccount) {
                // 仮想アカウントの場合は一部表示のみ
                showVirtualAccount(status, user)
            } else {
                // 通常表示
                showAsync(data, status, user)
            }
        }
    }

}
