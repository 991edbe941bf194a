/*
 * Builds and shows the configuration menu for the pager tab at one index. show() checks the index,
 * then showItemMenu fills an icon dialog whose entries depend on home mode, the pane type, the
 * fragment at that position, the edition and debug mode. Each entry's callback changes the
 * PaneInfo taken from the view model. It then persists through safeSave and fires view-model
 * events (side menu, pager data set, tab strip colour) so the screen picks up the change. Tab
 * deletion works differently: it edits a copy of the deck, saves it and restarts the activity.
 */
package com.fennoria.main.presenter

import android.text.SpannableStringBuilder
import androidx.lifecycle.lifecycleScope
import com.fennoria.common.R as CommonResourceR
import com.fennoria.core.NotificationConfig
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Deck
import com.fennoria.domain.FuncColor
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_api.LegacyTimelineFragmentInterface
import com.fennoria.pf_api.PagerFragment
import com.fennoria.public_resource.R as PublicResourceR
import com.fennoria.shared_api.ConfigMode
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.shared_core.util.orMainAccountIdWIN
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.launch

/**
 * index is the pager position of the tab being configured; an index outside the current tab range
 * makes show() do nothing.
 */
class ShowTabConfigMenuPresenter(
    val tp: FennoRiaInterface,
    private val index: Int,
) {

    private val logger = tp.logger

    fun show() {
        // Both bounds are checked, so with tabCount 3 only indexes 0 to 2 open a menu, and -1 or 3
        // are silently ignored.
        if (index >= 0 && index < tp.viewModel.tabCount) {
            val pi = tp.viewModel.paneInfo(index)
            showItemMenu(pi, index)
        }
    }

    /**
     * Looks up the account by id; an unknown id only shows a message. After the alias dialog
     * completes, the callback rebuilds the side menu, marks this tab's strip colour as changed and
     * refreshes the pager so the new alias shows in tab titles.
     */
    private fun changeAccountAlias(accountIdWIN: AccountIdWIN) {
        val targetAccount = tp.accountRepository.getAccountByAccountId(accountIdWIN)
        if (targetAccount == null) {
            tp.showSnackbarOrToast(accountIdWIN, "アカウントが不明です")
        } else {
            tp.mainUseCaseProvider.showChangeAccountAliasDialog(tp, targetAccount) {
                tp.viewModel.setupSideMenuEvent.call()
                tp.viewModel.pagerTabStripColorUpdated.value = index
                tp.viewModel.notifyPagerDataSetChanged.call()
            }
        }
    }

    /**
     * Falls back to the main account when the pane has no account of its own. Unlike the alias
     * change, the callback does not refresh the pager data set; it only updates the side menu and
     * the tab strip colour.
     */
    private fun changeAccountColor(pi: PaneInfo) {
        val accountIdWIN = pi.accountIdWIN.orMainAccountIdWIN()
        val targetAccount = tp.accountRepository.getAccountByAccountId(accountIdWIN)
        if (targetAccount == null) {
            tp.showSnackbarOrToast(accountIdWIN, "アカウントが不明です")
        } else {
            tp.mainUseCaseProvider.showChangeAccountColorDialog(tp, targetAccount) {
                tp.viewModel.setupSideMenuEvent.call()
                tp.viewModel.pagerTabStripColorUpdated.value = index
            }
        }
    }

    /**
     * The callback saves first, so listeners of the later events read the stored colour. The
     * event-bus send runs in a coroutine on tp's lifecycleScope, so it is bound to that lifecycle.
     */
    private fun changeTabColor(pi: PaneInfo) {
        tp.mainUseCaseProvider.showChangeTabColorDialog(tp, pi) {
            safeSave()
            tp.viewModel.setupSideMenuEvent.call()
            tp.viewModel.pagerTabStripColorUpdated.value = index
            tp.lifecycleScope.launch {
                tp.eventBus.sendTabColorChangedEvent()
            }
        }
    }

    /**
     * Deletion happens only through the positive button; the cancel button has no action, so
     * closing the dialog leaves the deck unchanged.
     */
    private fun deleteTabWithConfirm(pi: PaneInfo, pos: Int) {
        val alertDialogBuilder = createIconAlertDialogBuilderFromIconProvider(tp)

        // アイコンとタイトル
        alertDialogBuilder.setIcon(IconWithColor(pi.iconId).toDrawable(tp))
        alertDialogBuilder.setTitle(PublicResourceR.string.menu_delete_tab)

        // メッセージ
        val ssb = SpannableStringBuilder()
        ssb.append(pi.getDefaultPageTitleWithRoundedSubAccount(tp))
        ssb.append("\n\n")
        ssb.append(tp.getString(PublicResourceR.string.tab_delete_confirm))
        alertDialogBuilder.setMessage(ssb)

        alertDialogBuilder.setPositiveButton(CommonResourceR.string.common_yes) {
            // 削除を続行
            deleteTab(pos)
        }
        alertDialogBuilder.setNegativeButton(CommonResourceR.string.common_cancel)
        alertDialogBuilder.show()
    }

    /**
     * Returns without deleting unless the view model is in home mode. pos must be a valid index
     * into the deck, because removeAt is called without a bounds check.
     */
    private fun deleteTab(pos: Int) {
        if (!tp.viewModel.isHome()) {
            logger.ww("ホームではないので削除しない")
            return
        }

        // Works on a copy, so the live deck in the view model is not changed before the saved deck
        // is reloaded by the restart.
        val deck = Deck()

        // コピーして
        tp.viewModel.deck.copyTo(deck)

        // コピーした側を操作して
        deck.value.removeAt(pos)

        // 保存
        deck.save(AccountIdWIN.DEFAULT)
        // Signals the backup side only after the copy has been saved under the default account id.
        tp.viewModel.deckUpdatedForBackup.call()

        // Activity再起動（現在のタブは削除後の最終タブを超えないようにする）
        val newCurrentItem = tp.viewModel.currentTab.coerceAtMost(deck.size - 1)
        // For example, with five tabs and currentTab 4, removal leaves size 4, so the restart
        // opens tab 3; a currentTab of 1 stays 1.
        SharedUtil.doRestartFennoRiaActivity(tp, newCurrentItem)
    }

    /**
     * Menu entries appear in the order addMenu is called: home-only items first, then timeline
     * items, the fragment's second batch, and debug rows, with cancel added last.
     */
    private fun showItemMenu(pi: PaneInfo, position: Int) {
        val iconAlertDialogBuilder = createIconAlertDialogBuilderFromIconProvider(tp)
        setTitle(pi, iconAlertDialogBuilder)

        // pf is null when the fragment at this position is not a PagerFragment; the safe calls
        // below then add nothing.
        val pf = tp.getFragmentAs(position, PagerFragment::class.java)

        if (tp.viewModel.isHome()) {
            // The label reflects the current flag: an enabled pane offers to unset auto updates, a
            // disabled one offers to set them.
            if (pi.type.isAutoUpdateSupportedType()) {
                // 自動更新
                val titleResId = if (pi.useAutoUpdate) {
                    PublicResourceR.string.unset_auto_updates
                } else {
                    PublicResourceR.string.set_auto_updates
                }
                iconAlertDialogBuilder.addMenu(MenuIcon(TPIcons.autoUpdates), titleResId) {
                    toggleAutoUpdateFlag(pi)
                }
            }

            // Lets the tab's fragment insert its own entries between the auto-update item and the
            // type-specific items.
            pf?.addHomeTabConfigMenuItems(iconAlertDialogBuilder, pi)

            when (pi.type) {
                PaneType.BS_LIST, PaneType.TW_LIST,
                PaneType.MST_LIST, PaneType.MKY_LIST,
                -> {
                    // 「リスト名の変更」
                    iconAlertDialogBuilder.addMenu(MenuIcon(TPIcons.changeListName), PublicResourceR.string.menu_change_name) {
                        // The new name is stored through setListName, then saved and the side menu
                        // and pager are redrawn.
                        tp.mainUseCaseProvider.showChangeTabNameDialog(tp, pi) { newTabName ->
                            pi.param.listName = newTabName

                            // 名称変更後の処理を行う
                            afterTabNameChangedLogic()
                        }
                    }
                }

                PaneType.BS_SEARCH, PaneType.TW_SEARCH,
                PaneType.MST_SEARCH, PaneType.MKY_SEARCH,
                -> {
                    // 「キーワードの変更」
                    // 「タブ名の変更」
                    if (pi.param.searchName != null) {
                        // Keyword and rename entries are offered only when the search pane already
                        // has a searchName.
                        iconAlertDialogBuilder.addMenu(MenuIcon(TPIcons.searchConfig), PublicResourceR.string.menu_change_keyword) {
                            tp.mainUseCaseProvider.showChangeSearchKeywordDialog(tp, pi) { newKeyword ->
                                logger.dd {
                                    "検索キーワード変更 [${pi.param.searchName}] -> [$newKeyword]"
                                }
                                // The keyword is replaced before saving, and searchQueryUpdated is
                                // called afterwards so the tab at this position is told about the
                                // new query.
                                pi.param.searchName = newKeyword

                                // 名称変更後の処理を行う
                                afterTabNameChangedLogic()

                                // 検索タブのキーワードが更新されたことを通達する
                                tp.viewModel.searchQueryUpdated(position)
                            }
                        }
                        // Renaming a search tab sets customTabName and leaves searchName as it
                        // was.
                        iconAlertDialogBuilder.addMenu(MenuIcon(TPIcons.changeListName), PublicResourceR.string.menu_change_name) {
                            tp.mainUseCaseProvider.showChangeTabNameDialog(tp, pi) { newTabName ->
                                pi.param.customTabName = newTabName

                                // 名称変更後の処理を行う
                                afterTabNameChangedLogic()
                            }
                        }
                    }
                }

                else -> Unit
            }

            // 「色の変更」
            iconAlertDialogBuilder.addMenu(MenuIcon(pi.iconId, FuncColor.config), PublicResourceR.string.change_tab_color) {
                changeTabColor(pi)
            }

            // アカウントの色を変更
            val targetAccountIdWIN = pi.accountIdWIN.orMainAccountIdWIN()
            val targetAccount = tp.accountRepository.getAccountByAccountId(targetAccountIdWIN)
            // The swatch uses the account's own colour; when the account is missing or has no
            // colour it falls back to the current theme's tab colour.
            val accountColor = targetAccount?.accountColor?.let { TPColor(it) } ?: Theme.currentTheme.tabColor
            iconAlertDialogBuilder.addMenu(
                MenuIcon(TPIcons.colorSampleIcon, accountColor),
                PublicResourceR.string.change_account_color,
            ) {
                changeAccountColor(pi)
            }

            // アカウント別名の設定
            if (!pi.accountIdWIN.isDefaultAccountId()) {
                // Only panes bound to a non-default account id get the alias entry, so
                // changeAccountAlias receives that id directly, without the main-account fallback.
                iconAlertDialogBuilder.addMenu(MenuIcon(TPIcons.changeAccountAlias), PublicResourceR.string.change_account_alias) {
                    changeAccountAlias(pi.accountIdWIN)
                }
            }

            // 「ホームタブにする」
            iconAlertDialogBuilder.addMenu(MenuIcon(TPIcons.homeTab), PublicResourceR.string.set_startup_pane) {
                setStartupPane(pi)
            }

            // 「このタブを削除」
            if (pi.isDefaultAccountHomeTab) {
                // デフォルトのホームタイムライン削除は不可
                logger.dd { "デフォルトのホームタイムラインは削除不可" }
            } else {
                // Every pane except the default account's home tab can be deleted.
                iconAlertDialogBuilder.addMenu(MenuIcon(TPIcons.delete), PublicResourceR.string.menu_delete_tab) {
                    deleteTabWithConfirm(pi, position)
                }
            }
        }

        // ltfi is null when the fragment is not a legacy timeline. The light edition also skips
        // the mute, retweet and channel-note entries.
        val ltfi = tp.getFragmentAs(position, LegacyTimelineFragmentInterface::class.java)
        if (ltfi != null && !tp.viewModel.editionType.isLight()) {
            // The entry inverts the current state: when mute is enabled, disableMute(true) turns
            // it off temporarily; otherwise disableMute(false) restores it.
            if (ltfi.isMuteEnabled()) {
                // 「ミュート一時無効」
                iconAlertDialogBuilder.addMenuByAction(
                    actionType = MenuActionType.TemporarilyDisableMute
                ) {
                    ltfi.disableMute(true)
                }
            } else {
                // 「ミュート復活」
                iconAlertDialogBuilder.addMenuByAction(
                    actionType = MenuActionType.ReturnMuteToActive
                ) {
                    ltfi.disableMute(false)
                }
            }

            // List panes never get the retweet toggle; every other type gets it with a
            // service-specific label.
            if (!pi.type.isUserListType()) {
                // リスト以外なら、リツイート... / "Rebloggs" カスタム制御メニュー
                //   表示非表示
                val retweetDisabled = ltfi.isRetweetDisabled()
                // The when is used as a value, so it must cover every ServiceType; a new service
                // needs its own branch here.
                val menuTitle = when (ltfi.viewModel.pagerFragmentViewModel.tabServiceType) {
                    ServiceType.Taittsuu, ServiceType.Twitter -> {
                        val menuTitleId = if (retweetDisabled) {
                            // "リツイートを表示"
                            PublicResourceR.string.show_retweet_tw
                        } else {
                            // "リツイートを非表示"
                            PublicResourceR.string.hide_retweet_tw
                        }
                        tp.getString(menuTitleId)
                    }

                    ServiceType.Mastodon -> {
                        val menuTitleId = if (retweetDisabled) {
                            // "リツイートを表示"
                            PublicResourceR.string.show_retweet_mastodon
                        } else {
                            // "リツイートを非表示"
                            PublicResourceR.string.hide_retweet_mastodon
                        }
                        tp.getString(menuTitleId)
                    }

                    ServiceType.Misskey -> {
                        val menuTitleId = if (retweetDisabled) {
                            // "リツイートを表示"
                            PublicResourceR.string.show_retweet_misskey
                        } else {
                            // "リツイートを非表示"
                            PublicResourceR.string.hide_retweet_misskey
                        }
                        tp.getString(menuTitleId)
                    }

                    ServiceType.Bluesky -> {
                        val menuTitleId = if (retweetDisabled) {
                            // "リポストを表示"
                            PublicResourceR.string.show_retweet_bluesky
                        } else {
                            // "リポストを非表示"
                            PublicResourceR.string.hide_retweet_bluesky
                        }
                        tp.getString(menuTitleId)
                    }
                }
                // The icon colour matches the action offered: the config colour when retweets are
                // hidden and can be shown, the delete colour when they are shown and can be
                // hidden.
                val menuIcon = if (retweetDisabled) {
                    TPIcons.retweet.withColor(FuncColor.config)
                } else {
                    TPIcons.retweet.withColor(FuncColor.twitterActionDelete)
                }
                iconAlertDialogBuilder.addMenu(MenuIcon(menuIcon), menuTitle) {
                    // The state captured while the menu was built is passed in, and toggleRetweet
                    // inverts it.
                    toggleRetweet(retweetDisabled, pi, ltfi)
                }
            }

            // ChannelNote 表示・非表示
            if (pi.type == PaneType.MKY_HOME_TIMELINE) {
                // Only the Misskey home timeline has this option. The label and icon colour follow
                // the current excludeChannelNotes flag, just as the retweet entry does.
                val exclude = pi.param.excludeChannelNotes
                val titleId = if (exclude) {
                    PublicResourceR.string.show_channel_notes
                } else {
                    PublicResourceR.string.exclude_channel_notes
                }
                val iconColor = if (exclude) FuncColor.config else FuncColor.twitterActionDelete
                iconAlertDialogBuilder.addMenu(MenuIcon(TPIcons.channelIcon, iconColor), titleId) {
                    toggleExcludeChannelNotes(exclude, pi, ltfi)
                }
            }
        }

        // Added for both home and non-home modes, after any timeline entries.
        pf?.addCommonTabConfigMenuItems(iconAlertDialogBuilder, pi)

        // Debug rows show the pane JSON and cache-database info as menu titles; tapping them does
        // nothing.
        if (TkConfig.debugMode) {
            // デバッグモード
            iconAlertDialogBuilder.addMenu(MenuIcon(TPIcons.debugInfo), "json: " + pi.toJsonText()) {
                // NOP
            }

            // キャッシュDB内のタブ情報
            val tabInfo = tp.databaseRepository.getTabInfoForDebug(
                paneInfo = pi,
                accountId = pi.accountIdWIN.orMainAccountIdWIN()
            )
            // An empty tabInfo string adds no row.
            if (tabInfo.isNotEmpty()) {
                iconAlertDialogBuilder.addMenu(MenuIcon(TPIcons.debugInfo), tabInfo) {
                    // NOP
                }
            }
        }

        // With no entries, for example outside home mode with no fragment entries and no debug
        // rows, no dialog is shown at all. The cancel entry is added only when a real entry
        // exists.
        if (iconAlertDialogBuilder.menuSize == 0) {
            // メニュー出力なし
            return
        }

        iconAlertDialogBuilder.addMenu(MenuIcon(TPIcons.cancel), PublicResourceR.string.menu_cancel) {
            // NOP
        }
        iconAlertDialogBuilder.show()
    }

    /**
     * Enabling auto update while the periodic updater is off shows an alert whose OK button opens
     * the notification settings, and it leaves the flag unchanged. Disabling always goes ahead.
     */
    private fun toggleAutoUpdateFlag(pi: PaneInfo) {
        val notificationConfig = NotificationConfig()
        if (!pi.useAutoUpdate) {
            // 自動更新を有効にしようとしている
            if (!notificationConfig.usePeriodicUpdater) {
                // 通知が無効なのでアラートを出す
                val builder = createIconAlertDialogBuilderFromIconProvider(tp)
                builder.setMessage(PublicResourceR.string.auto_updates_is_disabled_when_notification_is_disabled)
                builder.setPositiveButton(CommonResourceR.string.common_ok) {
                    val intent = tp.activityProvider.createConfigActivityIntent(tp, ConfigMode.NOTIFICATION)
                    tp.startActivity(intent)
                }
                builder.show()
                return
            }
        }

        // 自動更新フラグを反転する
        pi.useAutoUpdate = !pi.useAutoUpdate

        // DB更新
        safeSave()

        // 側面メニュー更新
        tp.viewModel.setupSideMenuEvent.call()

        // 画面更新
        tp.viewModel.notifyPagerDataSetChanged.call()

        // Only an enable reports the interval, in whole minutes: an interval of 900000 ms gives
        // 900000 / 60000 = 15. Any remainder is dropped by integer division.
        if (pi.useAutoUpdate) {
            // 有効にしたらトーストを表示してあげる
            val min = notificationConfig.notificationIntervalMillis / (1000 * 60)
            tp.viewModel.showSnackbarOrToastWithAccountId(
                pi.accountIdWIN.orMainAccountIdWIN(),
                tp.getString(PublicResourceR.string.auto_update_every_n_minutes, min)
            )
        }
    }

    /**
     * The new value is derived from the retweetDisabled argument captured when the menu was built,
     * not from pi's current field; the log line prints both values.
     */
    private fun toggleRetweet(retweetDisabled: Boolean, pi: PaneInfo, ltfi: LegacyTimelineFragmentInterface) {
        // リツイート有効・無効の切り替え
        logger.dd {
            "リツイート制御変更[$retweetDisabled -> ${!retweetDisabled}] current[${pi.param.retweetDisabled}]"
        }

        // PaneInfo設定変更
        pi.param.retweetDisabled = !retweetDisabled

        // BackupDB保存
        if (tp.viewModel.isHome()) {
            // Only home mode writes the deck; in other modes the change lives only in memory.
            safeSave()
        }

        // TimelineFragment用PaneInfo更新
        ltfi.viewModel.pagerFragmentViewModel.paneInfo.param.retweetDisabled = pi.param.retweetDisabled
        // The fragment's own PaneInfo is updated next and its JSON is rebuilt, so both copies hold
        // the same flag. disableRetweets then receives that same new value.
        ltfi.viewModel.pagerFragmentViewModel.recreatePaneInfoJson()

        // リツイートのあるなしによって、行の種類（表示・非表示）が変わる可能性があるので、再描画
        ltfi.disableRetweets(!retweetDisabled)

        // タブ再描画
        tp.viewModel.notifyPagerDataSetChanged.call()
    }

    /**
     * Follows the toggleRetweet sequence, but refreshes the fragment's list through
     * notifyListDataChanged instead of disableRetweets.
     */
    private fun toggleExcludeChannelNotes(exclude: Boolean, pi: PaneInfo, ltfi: LegacyTimelineFragmentInterface) {
        // チャンネルノートの表示・非表示の切り替え
        logger.dd {
            "チャンネルノート表示制御変更[$exclude -> ${!exclude}] current[${pi.param.excludeChannelNotes}]"
        }

        // PaneInfo設定変更
        pi.param.excludeChannelNotes = !exclude

        // BackupDB保存
        if (tp.viewModel.isHome()) {
            safeSave()
        }

        // TimelineFragment用PaneInfo更新
        ltfi.viewModel.pagerFragmentViewModel.paneInfo.param.excludeChannelNotes = pi.param.excludeChannelNotes
        ltfi.viewModel.pagerFragmentViewModel.recreatePaneInfoJson()

        // チャンネルノートの表示・非表示の切り替えによって、行の種類（表示・非表示）が変わる可能性があるので、再描画
        ltfi.viewModel.notifyListDataChanged()

        // タブ再描画
        tp.viewModel.notifyPagerDataSetChanged.call()
    }

    /**
     * Clears the startup flag on every entry of deckValue before setting it on pi. If pi is one of
     * those entries, it ends up the only startup pane.
     */
    private fun setStartupPane(pi: PaneInfo) {
        tp.viewModel.deckValue.forEach {
            // 全部falseにする
            it.isStartupPane = false
        }

        // trueにする
        pi.isStartupPane = true

        // バックアップDB更新
        safeSave()
    }

    /**
     * Uses the same title text as the delete confirmation, without the icon.
     */
    private fun setTitle(pi: PaneInfo, iconAlertDialogBuilder: IconAlertDialogBuilder) {
        val title = SpannableStringBuilder()
        title.append(pi.getDefaultPageTitleWithRoundedSubAccount(tp))
        iconAlertDialogBuilder.setTitle(title)
    }

    /**
     * All settings changes persist through this one helper, which saves through the view model's
     * saveDeckIfHome.
     */
    private fun safeSave() {
        tp.viewModel.saveDeckIfHome()
    }

    /**
     * 名称変更後の処理を行う
     */
    private fun afterTabNameChangedLogic() {
        // バックアップDB更新
        safeSave()

        // 側面メニューの再描画
        tp.viewModel.setupSideMenuEvent.call()

        // ページャ再描画
        tp.viewModel.notifyPagerDataSetChanged.call()
    }
}
