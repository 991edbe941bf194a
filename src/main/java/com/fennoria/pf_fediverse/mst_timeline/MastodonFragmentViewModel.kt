/*
 * Backs a Mastodon timeline pane with list maintenance, status reload and the builder for its
 * "other" menu, whose entries open user, search, block, follow-request and instance-specific
 * screens. Every lazy property reads pagerFragmentViewModel, so onCreate must run before any other
 * member is touched. Some menu entries appear only when the instance info loaded from file reports
 * the feature or Fedibird capabilities. List changes clear both the in-memory list cache and the
 * stored member file, so later reads fetch fresh data.
 */
package com.fennoria.pf_fediverse.mst_timeline

import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope

import android.text.SpannableStringBuilder

import com.fennoria.common.R as CommonResources
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.PaneInfoPropertyCollection
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core_fediverse.ListInfoForMastodon
import com.fennoria.core_fediverse.MstInstanceCompatChecker
import com.fennoria.mst_core.SpecialInstanceType
import com.fennoria.core_fediverse.loadMstInstanceInfoFromFileOrNull
import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.shared_core.util.SharedMstUtil
import com.fennoria.db_api.model.TPUserInfo
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.FuncColor
import com.fennoria.domain.IconSize
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_api.MastodonFragmentViewModelInterface
import com.fennoria.pf_api.SearchTimelineFragmentInterface
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.pf_fediverse.EmojiPickerDelegate
import com.fennoria.pf_fediverse.mst_lists.repository.MstFileListsRepository
import com.fennoria.pf_fediverse.mst_timeline.presenter.MstFragmentReloadTootPresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.MstListMemberPresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowMstFollowingHashtagsPresenter
import com.fennoria.pf_legacy_timeline.lists.ListDelegate
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.TPImageUtil

import jp.quasatro.util.MyLogger

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import mastodon4j.api.entity.Instance

import org.koin.core.component.KoinComponent

class MastodonFragmentViewModel: ViewModel(), MastodonFragmentViewModelInterface, KoinComponent {
    /**
     * Set only through onCreate; reading it, or any lazy property below, before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pagerFragmentViewModel: PagerFragmentViewModelImpl
        private set
    /**
     * Each lazy property copies its value from pagerFragmentViewModel on first access and keeps
     * it, so a later onCreate with a different view model does not refresh them.
     */
    val logger: MyLogger by lazy { pagerFragmentViewModel.logger }
    val paneInfo: PaneInfo by lazy { pagerFragmentViewModel.paneInfo }
    val paneType: PaneType by lazy { paneInfo.type }
    val emojiPickerDelegate: EmojiPickerDelegate by lazy { EmojiPickerDelegate(pagerFragmentViewModel) }
    /**
     * Holds the list cache and userIdForAddList, the user picked for adding to a list, which is
     * kept here until onMastodonListCreatedForAddMember consumes it.
     */
    val mastodonListInfo: ListInfoForMastodon by lazy { ListInfoForMastodon() }

    fun onCreate(pagerFragmentViewModel: PagerFragmentViewModelImpl) {
        this.pagerFragmentViewModel = pagerFragmentViewModel
    }

    /**
     * Called after a list is created for adding a member; it adds the pending user to the new list
     * and drops cached data that would now be stale.
     */
    fun onMastodonListCreatedForAddMember(listId: String?, listName: String?, pagerFragmentImpl: PagerFragmentImpl) {
        logger.dd { "listId[$listId] listName[$listName]" }

        // Both values are required, because the id names the list to add to; a missing one is
        // logged and nothing changes.
        if (listId == null || listName == null) {
            logger.ee("listId or listName is null")
            return
        }

        this.viewModelScope.launch {
            // キャッシュしておいたリスト情報をクリア
            mastodonListInfo.clearListCache()

            // リストにメンバーを追加する
            val userIdForAddList = mastodonListInfo.userIdForAddList
            // listId must be numeric text, since toLong converts it here; the add runs inside the
            // coroutine before the cleanup steps below.
            MstListMemberPresenter(pagerFragmentImpl, this@MastodonFragmentViewModel).addListMemberAsync(listId.toLong(), userIdForAddList)

            // キャッシュしておいたリストメンバー情報をクリア
            val listLoader = MstFileListsRepository(pagerFragmentViewModel.tabAccountIdWIN, pagerFragmentViewModel.paneInfo.param.screenNameWIN, logger)
            // Deleting the stored member file forces the next read to load members from the server
            // instead of the file.
            listLoader.store.delete()

            // リストにメンバーを追加する対象をクリア
            mastodonListInfo.userIdForAddList = ""
        }
    }

    /**
     * Applies an edit of a list: clears caches, renames any open tab of type MST_LIST for that
     * list id, and then signals listUpdated so observers can reload.
     */
    fun reflectEditedList(mainActivityViewModel: MainActivityViewModelImpl, listId: String, listName: String?) {
        mastodonListInfo.clearListCache()

        val listDelegate = ListDelegate(mainActivityViewModel, logger)
        listDelegate.updateListTabName(listId, listName, PaneType.MST_LIST)

        // キャッシュしておいたリストメンバー情報をクリア
        val listLoader = MstFileListsRepository(pagerFragmentViewModel.tabAccountIdWIN, pagerFragmentViewModel.paneInfo.param.screenNameWIN, logger)
        listLoader.store.delete()

        // リストの更新を通知する
        mainActivityViewModel.listUpdated.call(Unit)
    }

    /**
     * Adds entries to the dialog in the order they appear here; each entry opens its screen for
     * the account of the current tab.
     */
    fun addMainOtherMenuItems(ab: IconAlertDialogBuilder, impl: PagerFragmentImpl) {
        // Only the home screen offers browsing another instance's local timeline, using the
        // local-timeline pane icon.
        if (impl.mainActivityViewModel.isHome) {
            // 他インスタンスのLTLを参照
            val property = PaneInfoPropertyCollection.get(PaneType.MST_LOCAL_TIMELINE)!!
            val iconId = property.getIconId(null)!!
            ab.addMenu(MenuIcon(iconId), R.string.menu_show_local_tl_of_any_instance) {
                selectInstanceToShowLocalTL(impl)
            }
        }

        val fennoRiaActivity = impl.fennoRiaActivity!!
        val tabAccountIdWIN = fennoRiaActivity.viewModel.currentTabAccountIdWIN

        // ユーザータイムラインを表示する
        ab.addMenu(MenuIcon(TPIcons.profile), R.string.menu_show_user) {
            // The dialog's callback gets either resolved user info, which opens that user's
            // timeline directly, or only the typed text, which falls back to a user search when it
            // is not empty.
            fennoRiaActivity.mainUseCaseProvider
                    .showFediverseUserSelectDialog(fennoRiaActivity, fennoRiaActivity.lifecycleScope, tabAccountIdWIN) { fullAcctOriginal: String, user: TPUserInfo? ->
                        if (user != null) {
                            // ユーザー詳細とidを取得済み
                            LaunchMstMainActivityPresenter(fennoRiaActivity, tabAccountIdWIN).showUserTimeline(user.userId, user.fullAcctAsScreenNameWIN, true)
                        } else {
                            // ユーザー検索で対象ユーザーを探す
                            if (fullAcctOriginal.isNotEmpty()) {
                                LaunchMstMainActivityPresenter(fennoRiaActivity, tabAccountIdWIN).showSearchUser(fullAcctOriginal)
                            }
                        }
                    }
        }

        // ユーザー検索
        ab.addMenuByAction(MenuActionType.UserSearch) {
            // Seeds the user search with the current search pane's text; searchText is null when
            // the current fragment is not a search timeline.
            val currentFragment = fennoRiaActivity.getCurrentFragmentAs(SearchTimelineFragmentInterface::class.java)
            val searchText = currentFragment?.searchText
            LaunchMstMainActivityPresenter(fennoRiaActivity, tabAccountIdWIN).showSearchUser(searchText)
        }

        // ブロック
        ab.addMenuByAction(MenuActionType.ShowBlocks) {
            LaunchMstMainActivityPresenter(fennoRiaActivity, tabAccountIdWIN).showBlocks()
        }

        // フォローリクエスト
        ab.addMenu(MenuIcon(TPIcons.followRequest), R.string.menu_show_follow_requests) {
            LaunchMstMainActivityPresenter(fennoRiaActivity, tabAccountIdWIN).showFollowRequests()
        }

        // 情報を取得しておく
        val mstInstanceInfo = runBlocking {
            loadMstInstanceInfoFromFileOrNull(tabAccountIdWIN.instanceName, logger)
        }
        // The checker receives mstInstanceInfo even when it is null, and decides each feature from
        // it.
        val checker = MstInstanceCompatChecker(logger, mstInstanceInfo)

        // おすすめユーザー
        if (paneType != PaneType.MST_SUGGESTED_USERS) {
            if (checker.isSuggestedUsersAvailable()) {
                ab.addMenu(MenuIcon(TPIcons.users), R.string.menu_show_suggested_users) {
                    LaunchMstMainActivityPresenter(fennoRiaActivity, tabAccountIdWIN).showSuggestedUsers()
                }
            }
        }

        // 絵文字リアクション
        if (paneType != PaneType.MST_EMOJI_REACTIONS) {
            if (checker.canEmojiReaction) {
                ab.addMenu(MenuIcon(TPImageUtil.getResizedDrawable(fennoRiaActivity, TPIcons.emojiReactionDrawableRes, IconSize.DEFAULT_DIP)), R.string.menu_show_emoji_reactions) {
                    LaunchMstMainActivityPresenter(fennoRiaActivity, tabAccountIdWIN).showEmojiReactions()
                }
            }
        }

        // パーソナル
        if (paneType != PaneType.MST_PERSONAL_TIMELINE) {
            if (checker.isVisibilityPersonalAvailable()) {
                // The title puts the Fedibird instance mark in front of the localized label,
                // separated by a space.
                val title = SpannableStringBuilder().apply {
                    SharedMstUtil.appendInstanceMark(this, SpecialInstanceType.Fedibird, fennoRiaActivity)
                    append(" ")
                    append(fennoRiaActivity.getString(R.string.menu_show_personal_timeline))
                }
                ab.addMenu(MenuIcon(TPIcons.personalIcon), title) {
                    LaunchMstMainActivityPresenter(fennoRiaActivity, tabAccountIdWIN).showPersonalTimeline()
                }
            }
        }

        // fedibird
        mstInstanceInfo?.fedibirdCapabilities.let {
            if (null != it && (it.followHashtag || it.subscribeAccount || it.subscribeDomain || it.subscribeKeyword)) {
                // メニュー名にFedibirdマークを付ける
                val title = SpannableStringBuilder().apply {
                    SharedMstUtil.appendInstanceMark(this, SpecialInstanceType.Fedibird, fennoRiaActivity)
                    append(" ")
                    append(fennoRiaActivity.getString(R.string.menu_fedibird_follow_subscribe_management))
                }
                ab.addMenu(MenuIcon(TPIcons.followAndSubscribeOfFedibird), title) {
                    showFedibirdFollowSubscribeSettingsPage(it, impl)
                }
            }
        }

        // フォロー中ハッシュタグ
        if (checker.isFollowingHashtagAvailable()) {
            ab.addMenu(MenuIcon(TPIcons.hashtag), R.string.menu_show_following_hashtags) {
                ShowMstFollowingHashtagsPresenter(fennoRiaActivity, tabAccountIdWIN).showFollowingHashtags()
            }
        }
    }

    /**
     * Shows a second dialog of Fedibird settings pages on the current instance; each entry opens
     * one page in the browser after confirmation.
     */
    private fun showFedibirdFollowSubscribeSettingsPage(it: Instance.FedibirdCapabilities, impl: PagerFragmentImpl) {
        val fennoRiaActivity = impl.fennoRiaActivity!!

        // ダイアログ表示
        val ab = createIconAlertDialogBuilderFromIconProvider(fennoRiaActivity)

        // メニュー名にFedibirdマークを付ける
        val titleText = fennoRiaActivity.getString(R.string.menu_fedibird_follow_subscribe_management)
        val title = SpannableStringBuilder().apply {
            SharedMstUtil.appendInstanceMark(this, SpecialInstanceType.Fedibird, fennoRiaActivity)
            append(" ")
            append(titleText)
        }
        ab.setTitle(title)

        // Every entry in this dialog uses the same config color for its icon.
        val color = FuncColor.config
        val instanceName = fennoRiaActivity.viewModel.currentTabAccountIdWIN.instanceName.rawValue
        // The relationships page is always offered; the others are added only when the matching
        // capability flag is true.
        ab.addMenu(MenuIcon(TPIcons.following.withColor(color)), R.string.menu_show_follow_follower) {
            // The URL is the instance name as host plus a fixed path, and the same title resource
            // is reused as the confirmation dialog's title.
            openBrowserWithFedibirdConfirm("https://${instanceName}/relationships", R.string.menu_show_follow_follower, impl)
        }
        if (it.followHashtag) {
            ab.addMenu(MenuIcon(TPIcons.hashtag.withColor(color)), R.string.menu_show_follow_hashtag_management) {
                openBrowserWithFedibirdConfirm("https://${instanceName}/settings/follow_tags", R.string.menu_show_follow_hashtag_management, impl)
            }
        }
        if (it.subscribeAccount) {
            ab.addMenu(MenuIcon(TPIcons.accounts.withColor(color)), R.string.menu_show_subscribe_account_management) {
                openBrowserWithFedibirdConfirm("https://${instanceName}/settings/account_subscribes", R.string.menu_show_subscribe_account_management, impl)
            }
        }
        if (it.subscribeDomain) {
            ab.addMenu(MenuIcon(TPIcons.server.withColor(color)), R.string.menu_show_subscribe_domain_management) {
                openBrowserWithFedibirdConfirm("https://${instanceName}/settings/domain_subscribes", R.string.menu_show_subscribe_domain_management, impl)
            }
        }
        if (it.subscribeKeyword) {
            ab.addMenu(MenuIcon(TPIcons.search.withColor(color)), R.string.menu_show_subscribe_keyword_management) {
                openBrowserWithFedibirdConfirm("https://${instanceName}/settings/keyword_subscribes", R.string.menu_show_subscribe_keyword_management, impl)
            }
        }
        // The cancel button has no handler, so it only dismisses.
        ab.setNegativeButton(CommonResources.string.common_cancel, null)
        ab.setAutoCloseDialog(false)
        ab.show()
    }

    /**
     * Opens the Mastodon login screen in instance-select mode, set by the INSTANCE_SELECT_MODE
     * extra; the picked instance comes back through the result callback of
     * impl.selectInstanceLauncher.
     */
    private fun selectInstanceToShowLocalTL(impl: PagerFragmentImpl) {
        val fennoRiaActivity = impl.fennoRiaActivity!!
        val loginIntent = impl.activityProvider.createLoginToMastodonActivityIntent(fennoRiaActivity)
        loginIntent.putExtra("INSTANCE_SELECT_MODE", true)
        impl.selectInstanceLauncher.launch(loginIntent)
    }

    /**
     * Reloads one status in viewModel while the toolbar shows loading, and confirms with a message
     * only when the presenter reports success.
     */
    fun reloadStatus(statusId: String, tabAccountIdWIN: AccountIdWIN, viewModel: TimelineViewModel) {
        viewModelScope.launch {
            pagerFragmentViewModel.toolbarLoading {
                // The presenter also gets this view model's scope, so its work ends when this view
                // model is cleared.
                val result = MstFragmentReloadTootPresenter(logger, this@MastodonFragmentViewModel.viewModelScope, viewModel).reloadStatusAsync(statusId, tabAccountIdWIN)
                if (result) {
                    // 再取得メッセージ表示
                    pagerFragmentViewModel.showSnackbarOrToast(R.string.reloaded)
                }
            }
        }
    }

    /**
     * Asks before leaving the app; the browser opens only when OK is pressed.
     */
    private fun openBrowserWithFedibirdConfirm(url: String, titleResId: Int, impl: PagerFragmentImpl) {
        val fennoRiaActivity = impl.fennoRiaActivity!!
        val ab = createIconAlertDialogBuilderFromIconProvider(fennoRiaActivity)
        val titleText = fennoRiaActivity.getString(titleResId)
        ab.setTitle(SpannableStringBuilder().apply {
            SharedMstUtil.appendInstanceMark(this, SpecialInstanceType.Fedibird, fennoRiaActivity)
            append(" ")
            append(titleText)
        })
        // titleText, without the instance mark, is put into the confirmation message as its
        // argument.
        ab.setMessage(fennoRiaActivity.getString(R.string.confirm_open_browser_for_fedibird_function_of, titleText))
        ab.setPositiveButton(CommonResources.string.common_ok) {
            fennoRiaActivity.openExternalBrowser(url)
        }
        ab.setNegativeButton(CommonResources.string.common_cancel, null)
        ab.show()
    }

}
