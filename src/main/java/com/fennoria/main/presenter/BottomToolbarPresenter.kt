/*
 * Drives the bottom toolbar of the main screen: it sizes the bar, decides for each button whether
 * it shows and whether it reacts, draws each icon, and turns presses into actions. Button
 * listeners never act directly. Each listener writes the button's BottomToolbarFunction into
 * viewModel.bottomToolbarButtonClicked or bottomToolbarButtonLongClicked, and the observers from
 * setObserversToViewModel pass it to onBottomToolbarClicked or onBottomToolbarLongClicked. Those
 * handlers usually offer the function to the current page's BottomToolbarListener first. Depending
 * on the function, they then fall back to moving tabs or opening a service-specific screen.
 * setupToolbar is the only place that attaches listeners and observers, so it must run before any
 * press can arrive; setupToolbarVisibility and setNewTweetButtonImage only redraw parts of the bar
 * later.
 */
package com.fennoria.main.presenter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.FontAwesomeIcon
import com.atermenji.android.iconicdroid.icon.Icon
import com.fennoria.FennoRia
import com.fennoria.auth_api.AccountProvider
import com.fennoria.common.R as CommonResourceR
import com.fennoria.common.util.PrefUtil
import com.fennoria.config_api.BottomToolbarUtil
import com.fennoria.core.R
import com.fennoria.core.getTabId
import com.fennoria.core.getTabIdOrCreate
import com.fennoria.core_bsky.presenter.LaunchBsMainActivityPresenter
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.core_taittsuu.presenter.LaunchTaiMainActivityPresenter
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.BottomToolbarButton
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.BottomToolbarJumpToButton
import com.fennoria.domain.DeckType
import com.fennoria.domain.EditionType
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.icon_api.toDrawable
import com.fennoria.pf_api.BottomToolbarListener
import com.fennoria.pf_api.LegacyTimelineFragmentInterface
import com.fennoria.pf_api.PagerFragment
import com.fennoria.public_resource.R as PublicResourceR
import com.fennoria.shared_core.BottomToolbarConfig
import com.fennoria.shared_core.util.orMainAccountIdWIN
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Keeps no toolbar state of its own. Button settings are read from BottomToolbarConfig on every
 * call, and views are looked up through tp.findViewById each time, so the toolbar views must
 * already exist whenever a public method runs.
 */
class BottomToolbarPresenter(private val tp: FennoRia) : KoinComponent {

    // 遅延生成
    private val viewModel by lazy { tp.viewModel }
    private val logger = tp.logger
    /**
     * Resolved from Koin on first use, since by inject() is lazy. It supplies the main account
     * under which jump-to-tab targets are stored and read.
     */
    private val accountProvider: AccountProvider by inject()

    // タッチされたらボタンの機能に応じた処理
    private fun onBottomToolbarClicked(function: BottomToolbarFunction?) {
        // One branch per function; NONE and null do nothing. Several branches share one rule: the
        // current page, if it implements BottomToolbarListener, gets the press first through
        // onClickBottomToolbarButton. A false return means the page did not handle it, and the
        // presenter's default action runs instead.
        when (function) {
            BottomToolbarFunction.HOME -> {
                logger.ii("▼ホームボタン押下")

                // タブ移動
                val currentTabPosition = viewModel.currentTab
                // This is the index of the first deck entry flagged as the default account's home
                // tab, or -1 when there is none, in which case the press only logs. Example: in a
                // deck [home, mentions, list] with current tab 2, the press moves to tab 0; with
                // current tab 0 it opens the side menu instead.
                val homeTabPosition = viewModel.deckValue.indexOfFirst { it.isDefaultAccountHomeTab }
                if (homeTabPosition == -1) {
                    logger.ii("ホームタブなし")
                    return
                }
                if (homeTabPosition == currentTabPosition) {
                    // 既にホームなので、タブ一覧
                    logger.dd { "既にホームタブなのでタブ一覧メニュー表示" }
                    viewModel.showSideMenuEvent.call()
                } else {
                    logger.dd { "ホームタブに移動" }
                    // The tab switch is launched on tp's lifecycleScope after a 100 ms delay
                    // instead of being set at once. It therefore runs after this handler has
                    // returned, and it is dropped if that scope is cancelled first.
                    tp.lifecycleScope.launch {
                        delay(100)
                        viewModel.currentTab = homeTabPosition
                    }
                }
            }

            BottomToolbarFunction.NOTIFICATION -> {
                logger.ii("▼通知ボタン押下")
                // The branch follows the service of the current tab, not the main account's; for
                // ServiceType.Twitter the press only logs a warning.
                when (tp.viewModel.currentTabServiceType) {
                    ServiceType.Twitter -> {
                        logger.ww("Twitterには通知ボタンなし")
                    }
                    ServiceType.Mastodon,
                    ServiceType.Misskey,
                    ServiceType.Bluesky,
                    ServiceType.Taittsuu,
                    -> {
                        val fragment = tp.getCurrentFragmentAs(BottomToolbarListener::class.java)
                        // The fallback to the notification tab, or to its screen when there is no
                        // such tab, runs only when a listener page exists and returns false. If
                        // the current page has no listener, nothing happens.
                        if (fragment != null && !fragment.onClickBottomToolbarButton(BottomToolbarFunction.NOTIFICATION)) {
                            tp.mainUseCaseProvider.moveTabPresenter(tp).moveToNotificationTabOrStartActivity()
                        }
                    }
                }
            }
            BottomToolbarFunction.LISTS -> {
                logger.ii("▼リストボタン押下")
                // For each service, the matching lists pane in the deck is tried first. moveToTab
                // returning false means there is no such tab, and a separate screen opens instead.
                // ServiceType.Taittsuu only logs.
                when (tp.viewModel.currentTabServiceType) {
                    ServiceType.Twitter -> {
                        // タブ移動
                        if (!tp.mainUseCaseProvider.moveTabPresenter(tp).moveToTab(PaneType.TW_LISTS, AccountIdWIN.DEFAULT)) {
                            // なければ別Activityで
                            LaunchTwMainActivityPresenter(tp, AccountId.DEFAULT).showLists()
                        }
                    }
                    ServiceType.Bluesky -> {
                        // タブ移動
                        if (!tp.mainUseCaseProvider.moveTabPresenter(tp).moveToTab(PaneType.BS_LISTS, AccountIdWIN.DEFAULT)) {
                            // なければ別Activityで
                            val tabAccount = viewModel.accountRepository?.getAccountByAccountId(viewModel.currentTabAccountIdWIN)
                            if (tabAccount != null) {
                                // The screen is launched for AccountIdWIN.DEFAULT passed through
                                // orMainAccountIdWIN, while the lists it shows belong to the
                                // current tab's account.
                                LaunchBsMainActivityPresenter(tp, AccountIdWIN.DEFAULT.orMainAccountIdWIN())
                                    .showLists(tabAccount.accountId.rawValue, tabAccount.screenNameWIN)
                            }
                        }
                    }
                    ServiceType.Taittsuu -> {
                        logger.dd { "未実装" }
                    }
                    ServiceType.Mastodon -> {
                        // タブ移動
                        if (!tp.mainUseCaseProvider.moveTabPresenter(tp).moveToTab(PaneType.MST_LISTS, AccountIdWIN.DEFAULT)) {
                            // なければ別Activityで
                            LaunchMstMainActivityPresenter(tp, AccountIdWIN.DEFAULT.orMainAccountIdWIN()).showLists()
                        }
                    }
                    ServiceType.Misskey -> {
                        // タブ移動
                        if (!tp.mainUseCaseProvider.moveTabPresenter(tp).moveToTab(PaneType.MKY_LISTS, AccountIdWIN.DEFAULT)) {
                            // なければ別Activityで
                            LaunchMkyMainActivityPresenter(tp, AccountIdWIN.DEFAULT.orMainAccountIdWIN()).showLists()
                        }
                    }
                }
            }

            BottomToolbarFunction.SCROLL_TO_TOP -> {
                logger.ii("▼一番上へ移動ボタン押下")
                // scrollToTop also brings the app bar's toolbar back, which scrollToBottom does
                // not.
                scrollToTop()
            }
            BottomToolbarFunction.SCROLL_TO_BOTTOM -> {
                logger.ii("▼一番下へ移動ボタン押下")
                scrollToBottom()
            }
            BottomToolbarFunction.RELOAD -> {
                logger.ii("▼リロードボタン押下")
                val fragment = tp.getCurrentFragmentAs(BottomToolbarListener::class.java)
                // Reload is left entirely to the page. The Boolean result is ignored, so with no
                // listener page the press does nothing.
                fragment?.onClickBottomToolbarButton(BottomToolbarFunction.RELOAD)
            }
            BottomToolbarFunction.IMAGE_ONLY -> {
                logger.ii("▼画像のみボタン押下")
                val fragment = tp.getCurrentFragmentAs(LegacyTimelineFragmentInterface::class.java)
                // Only a page that implements LegacyTimelineFragmentInterface can toggle
                // media-only mode; on any other page the press does nothing.
                fragment?.toggleMediaOnlyMode()
            }
            BottomToolbarFunction.TREND -> {
                logger.ii("▼トレンドボタン押下")
                // Only ServiceType.Twitter falls back to a separate trends screen when no TW_TREND
                // tab exists. ServiceType.Mastodon only tries its MST_TREND tab, and the other
                // services only log.
                when (viewModel.currentTabServiceType) {
                    ServiceType.Twitter -> {
                        // タブ移動
                        if (!tp.mainUseCaseProvider.moveTabPresenter(tp).moveToTab(PaneType.TW_TREND, AccountIdWIN.DEFAULT)) {
                            // なければ別Activityで
                            LaunchTwMainActivityPresenter(tp, AccountId.DEFAULT).showTrends()
                        }
                    }
                    ServiceType.Bluesky -> {
                        logger.dd { "未実装" }
                    }
                    ServiceType.Taittsuu -> {
                        logger.dd { "未実装" }
                    }
                    ServiceType.Mastodon -> {
                        // タブ移動
                        tp.mainUseCaseProvider.moveTabPresenter(tp).moveToTab(PaneType.MST_TREND, AccountIdWIN.DEFAULT)
                    }
                    ServiceType.Misskey -> {
                        logger.dd { "未実装" }
                    }
                }
            }

            BottomToolbarFunction.REPLY -> {
                logger.ii("▼返信ボタン押下")
                val fragment = tp.getCurrentFragmentAs(BottomToolbarListener::class.java)
                // Same rule as for notifications: the reply tab, or its screen, is used only when
                // a listener page exists and declines the press.
                if (fragment != null && !fragment.onClickBottomToolbarButton(BottomToolbarFunction.REPLY)) {
                    tp.mainUseCaseProvider.moveTabPresenter(tp).moveToReplyTabOrStartActivity()
                }
            }
            BottomToolbarFunction.SEARCH -> {
                logger.ii("▼検索ボタン押下")
                val fragment = tp.getCurrentFragmentAs(BottomToolbarListener::class.java)
                // Unlike reply, search also falls back when the current page has no listener. It
                // then moves to the search tab, or opens the search screen, with a null argument.
                if (fragment == null || !fragment.onClickBottomToolbarButton(BottomToolbarFunction.SEARCH)) {
                    logger.dd { "デフォルトの処理としてページャ変更" }
                    tp.mainUseCaseProvider.moveTabPresenter(tp).moveToSearchTabOrStartActivity(null)
                }
            }
            BottomToolbarFunction.NEW_TWEET -> {
                // While the guide overlay is shown (enableShowcaseView), presses are ignored
                // before anything is logged.
                if (viewModel.enableShowcaseView) return // ガイド表示中は処理しない
                logger.ii("▼新規ツイートボタン押下")
                // A listener page that returns true has handled the press itself. In every other
                // case, including a page without a listener, CreateNewTweetPresenter starts a new
                // post for the current PagerFragment, which may be null.
                val fragment = tp.getCurrentFragmentAs(BottomToolbarListener::class.java)
                if (fragment != null) {
                    logger.dd { "新規ツイート or 返信" }
                    if (!fragment.onClickBottomToolbarButton(BottomToolbarFunction.NEW_TWEET)) {
                        logger.dd { "新規ツイート(1)" }
                        CreateNewTweetPresenter(tp).createNewTweet(
                            tp.getCurrentFragmentAs(
                                PagerFragment::class.java
                            )
                        )
                    }
                } else {
                    logger.dd { "新規ツイート(2)" }
                    CreateNewTweetPresenter(tp).createNewTweet(tp.getCurrentFragmentAs(PagerFragment::class.java))
                }
            }

            BottomToolbarFunction.MESSAGE -> {
                logger.ii("▼メッセージボタン押下")
                // Goes straight to the message tab or its screen, without asking the current page
                // first.
                tp.mainUseCaseProvider.moveTabPresenter(tp).moveToMessageTabOrStartActivity()
            }

            BottomToolbarFunction.JUMP_TO_TAB1,
            BottomToolbarFunction.JUMP_TO_TAB2,
            BottomToolbarFunction.JUMP_TO_TAB3,
            -> {
                // 対象ボタン設定
                val jumpToButton = getJumpToButton(function) ?: return

                // ジャンプ先のタブIDを取得
                val accountId = accountProvider.mainAccountId // TODO AccountIdWIN
                val jumpToTabId = jumpToButton.getJumpToTabId(accountId)
                logger.ii("▼任意のタブジャンプボタン押下: button[${function.name}], accountId[$accountId], tabId[$jumpToTabId]")

                // タブ移動
                if (!tp.mainUseCaseProvider.moveTabPresenter(tp).moveToOtherTab(jumpToTabId)) {
                    // 移動先選択ダイアログ表示
                    showJumpToTabSelectDialog(jumpToButton, function)
                }
            }

            BottomToolbarFunction.NONE, null -> {
                // nop
            }
        }
    }

    private fun onBottomToolbarLongClicked(function: BottomToolbarFunction?) {
        // A long press mostly offers a variant of the tap: the side menu for home, an account
        // picker for notifications, search and new post, and the opposite direction for the scroll
        // buttons. Functions without a branch here, such as LISTS, TREND and IMAGE_ONLY, do
        // nothing.
        when (function) {
            BottomToolbarFunction.HOME -> {
                logger.ii("▼ホームボタン長押し")
                viewModel.showSideMenuEvent.call()
            }
            BottomToolbarFunction.NOTIFICATION -> {
                logger.ii("通知ボタン長押し")
                when (viewModel.currentTabServiceType) {
                    ServiceType.Twitter -> {
                        // nop
                    }
                    // For every service except ServiceType.Twitter, an account picker opens so
                    // that another account's notifications can be shown in their own screen.
                    ServiceType.Mastodon,
                    ServiceType.Misskey,
                    ServiceType.Bluesky,
                    ServiceType.Taittsuu,
                    -> {
                        // アカウント選択ダイアログ
                        showAccountSelectDialogForNotification()
                    }
                }
            }
            BottomToolbarFunction.SCROLL_TO_TOP -> {
                logger.ii("▼一番上へ移動ボタン長押し")
                // A long press on the scroll-to-top button scrolls to the bottom, and a long press
                // on the scroll-to-bottom button scrolls to the top, so either button covers both
                // directions.
                scrollToBottom()
            }
            BottomToolbarFunction.SCROLL_TO_BOTTOM -> {
                logger.ii("▼一番下へ移動ボタン長押し")
                scrollToTop()
            }
            BottomToolbarFunction.SEARCH -> {
                logger.ii("▼検索ボタン長押し")
                showAccountSelectDialogForSearch()
            }
            BottomToolbarFunction.RELOAD -> {
                logger.ii("▼リロードボタン長押し")
                val fragment = tp.getCurrentFragmentAs(BottomToolbarListener::class.java)
                // A long press on reload is passed to the page's onLongClickBottomToolbarButton;
                // with no listener page it does nothing.
                fragment?.onLongClickBottomToolbarButton(BottomToolbarFunction.RELOAD)
            }
            BottomToolbarFunction.NEW_TWEET -> {
                logger.ii("▼新規ツイートボタン長押し")
                val currentTabServiceType = viewModel.currentTabServiceType
                // On ServiceType.Twitter tabs the long press does nothing. On other tabs, an
                // account picker for publishing opens, starting from the current tab's account,
                // and is given tp::startActivity and an empty callback.
                if (currentTabServiceType != ServiceType.Twitter) {
                    ShowAccountSelectDialogForPublishPresenter(
                        tp, logger, viewModel.editionType
                    ).show(viewModel.currentTabAccountIdWIN, tp::startActivity, {})
                }
            }
            BottomToolbarFunction.JUMP_TO_TAB1,
            BottomToolbarFunction.JUMP_TO_TAB2,
            BottomToolbarFunction.JUMP_TO_TAB3,
            -> {
                logger.ii("▼任意のタブジャンプボタン長押し: ${function.name}")

                // Unlike the tap, a long press always opens the picker even when a target already
                // exists. This is the path for changing a stored target.
                val jumpToButton = getJumpToButton(function) ?: return

                // 移動先選択ダイアログ表示
                showJumpToTabSelectDialog(jumpToButton, function)
            }
            BottomToolbarFunction.MESSAGE -> {
                logger.ii("▼メッセージボタン押下")
                // A long press on the message button does exactly what a tap does.
                tp.mainUseCaseProvider.moveTabPresenter(tp).moveToMessageTabOrStartActivity()
            }
            else -> {
                // nop
            }
        }
    }

    // 一番下へスクロール
    private fun scrollToBottom() {
        val fragment = tp.getCurrentFragmentAs(BottomToolbarListener::class.java)
        // The scroll itself is the page's job; this only forwards SCROLL_TO_BOTTOM and does
        // nothing when the page has no listener.
        fragment?.onClickBottomToolbarButton(BottomToolbarFunction.SCROLL_TO_BOTTOM)
    }

    // 一番上へスクロール
    private fun scrollToTop() {
        val fragment = tp.getCurrentFragmentAs(BottomToolbarListener::class.java)
        fragment?.onClickBottomToolbarButton(BottomToolbarFunction.SCROLL_TO_TOP)

        // Runs even when no listener page was found, so the toolbar reappears in either case.
        tp.showAppBarLayoutToolbar(true)
    }

    // ViewModelに通知されるイベントを監視
    private fun setObserversToViewModel() {
        // Each loading-state event ignores its value k and re-reads the current PagerFragment. A
        // running job selects EntypoIcon.PAUS. No fragment, no view model, or no running job selects
        // FontAwesomeIcon.REFRESH.
        viewModel.bottomToolbarLoadingStateUpdated.observe(tp, { k ->
            // イベント受信
            val fragment = tp.getCurrentFragmentAs(PagerFragment::class.java)
            logger.dd { "下部ツールバー更新: loading[${fragment?.pagerFragmentViewModel?.isCurrentJobRunning()}]" }
            val resId: Icon = if (fragment?.pagerFragmentViewModel?.isCurrentJobRunning() == true) {
                EntypoIcon.PAUS
            } else {
                FontAwesomeIcon.REFRESH
            }
            setReloadButtonImageDrawable(resId)
        })
        // Every tap and long press from setupToolbarButtonFunction is written into these two
        // values and reaches the handlers through these observers.
        viewModel.bottomToolbarButtonClicked.observe(tp, { function ->
            onBottomToolbarClicked(function)
        })
        viewModel.bottomToolbarButtonLongClicked.observe(tp, { function ->
            onBottomToolbarLongClicked(function)
        })
    }

    // リロードボタン
    private fun setReloadButtonImageDrawable(resId: Icon) {
        // リロードボタンは特殊処理
        for (buttonConfig in BottomToolbarConfig.buttons) {
            // Every RELOAD entry in the config is updated, so duplicate reload buttons stay in
            // step. The configured color is kept and only the icon changes. The view under
            // buttonId must be an ImageButton for the cast.
            if (buttonConfig.function == BottomToolbarFunction.RELOAD) {
                (tp.findViewById<View>(buttonConfig.buttonId) as ImageButton).setImageDrawable(
                    IconWithColor(resId, buttonConfig.color).toDrawable(tp)
                )
            }
        }
    }

    // ツールバーのボタンのクリックイベントの設定
    private fun setupToolbarButtonFunction(button: BottomToolbarButton, accountExists: Boolean, editionType: EditionType) {
        // The background follows the transparent setting. It is applied before the function check,
        // so even buttons that end up with no listener get it.
        val iconButton = tp.findViewById<View>(button.buttonId) as ImageButton
        if (BottomToolbarConfig.transparent) {
            iconButton.setBackgroundResource(R.drawable.toolbar_button_bg_transparent)
        } else {
            iconButton.setBackgroundResource(CommonResourceR.drawable.toolbar_button_bg)
        }
        val function = button.function
        // A button reacts only if this code attaches listeners to it. Most functions require
        // accountExists, and notification, message and reply also require certain EditionType
        // values. Long-press listeners return true, so the press is consumed and no tap follows.
        when (function) {
            BottomToolbarFunction.NEW_TWEET -> {
                iconButton.setOnClickListener {
                    viewModel.bottomToolbarButtonClicked.setValue(function)
                }
                iconButton.setOnLongClickListener {
                    viewModel.bottomToolbarButtonLongClicked.setValue(function)
                    true
                }
            }
            BottomToolbarFunction.SEARCH -> {
                // Without an account, listeners are attached only when the screen's deck type is
                // DeckType.TW_SEARCH; otherwise the early return leaves the button inert.
                if (!(accountExists || viewModel.intentData.deckType == DeckType.TW_SEARCH)) {
                    return
                }
                iconButton.setOnClickListener {
                    viewModel.bottomToolbarButtonClicked.setValue(function)
                }
                iconButton.setOnLongClickListener {
                    viewModel.bottomToolbarButtonLongClicked.setValue(function)
                    true
                }
            }
            BottomToolbarFunction.HOME -> {
                // ホームボタン
                if (accountExists) {
                    iconButton.setOnClickListener {
                        viewModel.bottomToolbarButtonClicked.setValue(function)
                    }
                    iconButton.setOnLongClickListener {
                        viewModel.bottomToolbarButtonLongClicked.setValue(function)
                        true
                    }
                }
            }
            // Notification listeners are attached only in たいぺん, ぞーぺん and the Full editions, and
            // only with an account. In Light and ついぺんリサーチ the button stays inert.
            BottomToolbarFunction.NOTIFICATION -> {
                when (editionType) {
                    EditionType.たいぺん,
                    EditionType.ぞーぺん,
                    EditionType.FullFree,
                    EditionType.FullPremium,
                    EditionType.FullKindle,
                    -> {
                        if (accountExists) {
                            iconButton.setOnClickListener {
                                viewModel.bottomToolbarButtonClicked.setValue(function)
                            }
                            iconButton.setOnLongClickListener {
                                viewModel.bottomToolbarButtonLongClicked.setValue(function)
                                true
                            }
                        }
                    }
                    EditionType.Light,
                    EditionType.ついぺんリサーチ,
                    -> {} // nop
                }
            }
            // Lists gets only a tap listener, so a long press on it never reaches the handler.
            BottomToolbarFunction.LISTS -> {
                iconButton.setOnClickListener {
                    viewModel.bottomToolbarButtonClicked.setValue(function)
                }
            }
            BottomToolbarFunction.RELOAD,
            BottomToolbarFunction.SCROLL_TO_TOP,
            BottomToolbarFunction.SCROLL_TO_BOTTOM,
            -> {
                iconButton.setOnClickListener {
                    viewModel.bottomToolbarButtonClicked.setValue(function)
                }
                iconButton.setOnLongClickListener {
                    viewModel.bottomToolbarButtonLongClicked.setValue(function)
                    true
                }
            }
            // Image-only also gets only a tap listener, and it is attached even without an
            // account.
            BottomToolbarFunction.IMAGE_ONLY -> {
                iconButton.setOnClickListener {
                    viewModel.bottomToolbarButtonClicked.setValue(function)
                }
            }
            BottomToolbarFunction.TREND,
            BottomToolbarFunction.JUMP_TO_TAB1,
            BottomToolbarFunction.JUMP_TO_TAB2,
            BottomToolbarFunction.JUMP_TO_TAB3,
            -> {
                // Trend and the three jump buttons react to both tap and long press, but only when
                // an account exists.
                if (accountExists) {
                    iconButton.setOnClickListener {
                        viewModel.bottomToolbarButtonClicked.setValue(function)
                    }
                    iconButton.setOnLongClickListener {
                        viewModel.bottomToolbarButtonLongClicked.setValue(function)
                        true
                    }
                }
            }
            // Messages need ぞーぺん or a Full edition plus an account, and get only a tap listener.
            // たいぺん, Light and ついぺんリサーチ leave the button inert.
            BottomToolbarFunction.MESSAGE -> {
                when (editionType) {
                    EditionType.たいぺん,
                    EditionType.Light,
                    EditionType.ついぺんリサーチ,
                    -> {} // nop
                    EditionType.ぞーぺん,
                    EditionType.FullFree,
                    EditionType.FullPremium,
                    EditionType.FullKindle,
                    -> {
                        if (accountExists) {
                            iconButton.setOnClickListener {
                                viewModel.bottomToolbarButtonClicked.setValue(function)
                            }
                        }
                    }
                }
            }
            // Reply gets only a tap listener, and only in たいぺん, ぞーぺん or the Full editions with an
            // account.
            BottomToolbarFunction.REPLY -> {
                when (editionType) {
                    EditionType.たいぺん,
                    EditionType.ぞーぺん,
                    EditionType.FullFree,
                    EditionType.FullPremium,
                    EditionType.FullKindle,
                    -> {
                        if (accountExists) {
                            iconButton.setOnClickListener {
                                viewModel.bottomToolbarButtonClicked.setValue(function)
                            }
                        }
                    }
                    EditionType.Light,
                    EditionType.ついぺんリサーチ,
                    -> {} // nop
                }
            }
            BottomToolbarFunction.NONE -> {
                // nop
            }
        }
    }

    // ツールバーのボタンの表示状態設定
    private fun setupToolbarButtonVisibility(
        button: BottomToolbarButton,
        accountExists: Boolean,
        editionType: EditionType,
        serviceType: ServiceType
    ) {
        // Visibility is set on the wrapping layout view (layoutId), while the image goes on the
        // ImageButton (buttonId). setupToolbar passes its mainAccountServiceType here, and
        // setupToolbarVisibility passes its tabServiceType.
        val view = tp.findViewById<View>(button.layoutId)!!
        val function = button.function
        when (function) {
            BottomToolbarFunction.HOME -> {
                // ホームタブへ移動ボタン
                view.visibility = if (accountExists) View.VISIBLE else View.GONE
            }
            // Reply is hidden in Light and ついぺんリサーチ whatever the account. In the other editions it
            // shows only when an account exists.
            BottomToolbarFunction.REPLY -> {
                // 返信ボタン
                when (editionType) {
                    EditionType.たいぺん,
                    EditionType.ぞーぺん,
                    EditionType.FullFree,
                    EditionType.FullPremium,
                    EditionType.FullKindle,
                    -> {
                        view.visibility = if (accountExists) View.VISIBLE else View.GONE
                    }
                    EditionType.Light,
                    EditionType.ついぺんリサーチ,
                    -> {
                        view.visibility = View.GONE
                    }
                }
            }
            // Search stays visible without an account when the screen was opened for one of the
            // four search deck types. Example: deck type MST_SEARCH with no account gives VISIBLE.
            BottomToolbarFunction.SEARCH -> {
                // 検索ボタン
                if (accountExists
                    || listOf(
                        DeckType.TW_SEARCH,
                        DeckType.MST_SEARCH,
                        DeckType.MKY_SEARCH,
                        DeckType.BS_SEARCH,
                    ).contains(viewModel.intentData.deckType)
                ) {
                    view.visibility = View.VISIBLE
                } else {
                    view.visibility = View.GONE
                }
            }
            BottomToolbarFunction.NOTIFICATION -> {
                // 通知ボタン
                when (serviceType) {
                    // Hidden for ServiceType.Twitter even with an account; the other services show
                    // it only when an account exists.
                    ServiceType.Twitter -> {
                        // Twitterには通知ボタンなし
                        view.visibility = View.GONE
                    }
                    ServiceType.Mastodon,
                    ServiceType.Misskey,
                    ServiceType.Bluesky,
                    ServiceType.Taittsuu,
                    -> {
                        view.visibility = if (accountExists) View.VISIBLE else View.GONE
                    }
                }
            }
            BottomToolbarFunction.LISTS -> {
                // リストボタン
                when (serviceType) {
                    ServiceType.Twitter,
                    ServiceType.Bluesky,
                    ServiceType.Mastodon,
                    ServiceType.Misskey,
                    -> {
                        view.visibility = if (accountExists) View.VISIBLE else View.GONE
                    }
                    // Lists are always hidden for ServiceType.Taittsuu; the other services need an
                    // account.
                    ServiceType.Taittsuu -> {
                        view.visibility = View.GONE
                    }
                }
            }
            // Reload and scroll buttons are never changed here, so they keep whatever visibility
            // they already have.
            BottomToolbarFunction.RELOAD,
            BottomToolbarFunction.SCROLL_TO_TOP,
            BottomToolbarFunction.SCROLL_TO_BOTTOM,
            -> {
            }
            // Image-only is shown only for ServiceType.Twitter, and there even without an account.
            BottomToolbarFunction.IMAGE_ONLY -> {
                when (serviceType) {
                    ServiceType.Twitter -> {
                        view.visibility = View.VISIBLE
                    }
                    ServiceType.Bluesky,
                    ServiceType.Taittsuu,
                    ServiceType.Mastodon,
                    ServiceType.Misskey,
                    -> {
                        view.visibility = View.GONE
                    }
                }
            }
            BottomToolbarFunction.TREND -> {
                when (serviceType) {
                    ServiceType.Twitter,
                    ServiceType.Mastodon,
                    -> {
                        view.visibility = if (accountExists) View.VISIBLE else View.GONE
                    }
                    ServiceType.Bluesky,
                    ServiceType.Taittsuu,
                    -> {
                        view.visibility = View.GONE
                    }
                    ServiceType.Misskey -> {
                        view.visibility = View.GONE
                    }
                }
            }
            BottomToolbarFunction.JUMP_TO_TAB1,
            BottomToolbarFunction.JUMP_TO_TAB2,
            BottomToolbarFunction.JUMP_TO_TAB3,
            -> {
                view.visibility = if (accountExists) View.VISIBLE else View.GONE
            }
            // Message needs an allowed edition, ServiceType.Twitter or ServiceType.Mastodon, and
            // an account. Example: ぞーぺん with a Bluesky service gives GONE.
            BottomToolbarFunction.MESSAGE -> {
                when (editionType) {
                    EditionType.たいぺん,
                    EditionType.Light,
                    EditionType.ついぺんリサーチ,
                    -> {
                        view.visibility = View.GONE
                    }
                    EditionType.ぞーぺん,
                    EditionType.FullFree,
                    EditionType.FullPremium,
                    EditionType.FullKindle,
                    -> {
                        when (serviceType) {
                            ServiceType.Twitter,
                            ServiceType.Mastodon,
                            -> {
                                view.visibility = if (accountExists) View.VISIBLE else View.GONE
                            }
                            ServiceType.Bluesky,
                            ServiceType.Taittsuu,
                            -> {
                                view.visibility = View.GONE
                            }
                            ServiceType.Misskey -> {
                                view.visibility = View.GONE
                            }
                        }
                    }
                }
            }
            BottomToolbarFunction.NEW_TWEET -> {
                // New post is always shown, with or without an account.
                view.visibility = View.VISIBLE
            }
            BottomToolbarFunction.NONE -> {
                // NONE always hides its slot, and with GONE the empty position takes no space in
                // the bar.
                view.visibility = View.GONE
            }
        }
        // Image and description are drawn after visibility is decided, because
        // setupToolbarImageDescription skips views that are not visible.
        val iconButton = tp.findViewById<View>(button.buttonId) as ImageButton
        setupToolbarImageDescription(
            view,
            iconButton,
            function,
            button.color,
            button.subIconId
        )
    }

    // ツールバーのボタンのアイコン設定など
    private fun setupToolbarImageDescription(
        view: View,
        button: ImageButton,
        function: BottomToolbarFunction,
        color: TPColor,
        subIconId: Int
    ) {
        val activity: FennoRia = tp
        // Hidden buttons are skipped entirely. A button that becomes visible later gets its image
        // only when this method runs for it again.
        if (view.visibility != View.VISIBLE) {
            return
        }
        // Starts as the button's own function and is changed only in the scroll branch below.
        var resolvedFunction = function
        when (resolvedFunction) {
            BottomToolbarFunction.NEW_TWEET -> {
                // The current tab index is only logged; the new-post button is then drawn the same
                // way as the plain buttons.
                val index = viewModel.currentTab
                logger.dd { "index:" + index }
                BottomToolbarUtil.setButtonImage(
                    activity,
                    resolvedFunction,
                    button,
                    color
                )
                BottomToolbarUtil.setButtonDescription(
                    activity,
                    resolvedFunction,
                    button
                )
            }
            BottomToolbarFunction.MESSAGE,
            BottomToolbarFunction.SEARCH,
            BottomToolbarFunction.HOME,
            BottomToolbarFunction.REPLY,
            BottomToolbarFunction.NOTIFICATION,
            BottomToolbarFunction.LISTS,
            BottomToolbarFunction.RELOAD,
            BottomToolbarFunction.IMAGE_ONLY,
            BottomToolbarFunction.TREND,
            -> {
                BottomToolbarUtil.setButtonImage(
                    activity,
                    resolvedFunction,
                    button,
                    color
                )
                BottomToolbarUtil.setButtonDescription(
                    activity,
                    resolvedFunction,
                    button
                )
            }
            BottomToolbarFunction.SCROLL_TO_TOP,
            BottomToolbarFunction.SCROLL_TO_BOTTOM,
            -> {
                val currentPageType = viewModel.currentPaneType
                // In a PaneType.BS_CHAT pane the top and bottom images and descriptions are
                // swapped. Only the drawing changes; the button still sends its original function.
                // Example: there the SCROLL_TO_TOP slot shows the SCROLL_TO_BOTTOM image.
                if (currentPageType == PaneType.BS_CHAT) {
                    // チャットの場合はscroll to topとbottomが逆
                    if (resolvedFunction == BottomToolbarFunction.SCROLL_TO_TOP) {
                        resolvedFunction = BottomToolbarFunction.SCROLL_TO_BOTTOM
                    } else {
                        resolvedFunction = BottomToolbarFunction.SCROLL_TO_TOP
                    }
                }
                BottomToolbarUtil.setButtonImage(
                    activity,
                    resolvedFunction,
                    button,
                    color
                )
                BottomToolbarUtil.setButtonDescription(
                    activity,
                    resolvedFunction,
                    button
                )
            }
            BottomToolbarFunction.JUMP_TO_TAB1,
            BottomToolbarFunction.JUMP_TO_TAB2,
            BottomToolbarFunction.JUMP_TO_TAB3,
            -> {
                // サブアイコンを設定
                val subIconImageView = tp.findViewById<View>(subIconId) as ImageView
                // A jump button shows its function's own image as a small sub icon, while the main
                // button gets the target tab's icon and color. With no target, null is passed to
                // setSubIcon.
                subIconImageView.visibility = View.VISIBLE
                BottomToolbarUtil.setSubIconSize(activity, subIconImageView)
                BottomToolbarUtil.setButtonImage(
                    activity,
                    resolvedFunction,
                    subIconImageView,
                    color
                )

                // ジャンプ先を取得
                val targetPaneInfo = getJumpTargetPaneInfo(resolvedFunction)

                // サブアイコンの画像設定
                BottomToolbarUtil.setSubIcon(
                    tp,
                    button,
                    targetPaneInfo?.let {
                        IconWithColor(
                            it.iconId,
                            it.getColorOrDefaultIconColor(TPColor.DEFAULT_TAB_ICON_COLOR)
                        ).toDrawable(tp)
                    }
                )

                // ジャンプ先がある場合はジャンプ先情報を表示する
                if (targetPaneInfo != null) {
                    // With a target, the description is the target tab's title including its sub
                    // account; otherwise the function's default description is used.
                    button.contentDescription = targetPaneInfo.getDefaultPageTitleWithSubAccount(activity)
                } else {
                    BottomToolbarUtil.setButtonDescription(activity, resolvedFunction, button)
                }
            }
            BottomToolbarFunction.NONE -> {
                // nop
            }
        }
    }

    /**
     * Returns null when the function is not a jump function, when no tab ID is stored for the main
     * account, or when no pane in the deck has that ID. Only existing IDs are read here
     * (getTabId), whereas the picker dialog may create them.
     */
    private fun getJumpTargetPaneInfo(function: BottomToolbarFunction): PaneInfo? {
        // 対象ボタン設定
        val jumpToButton = getJumpToButton(function) ?: return null

        // ジャンプ先のタブIDを取得
        val accountIdW = accountProvider.mainAccountIdWIN
        val jumpToTabId = jumpToButton.getJumpToTabId(accountIdW.accountId) ?: return null
        logger.dd { "ジャンプ先に合わせたサブアイコンの設定 accountId[$accountIdW], tabId[$jumpToTabId]" }

        // タブIDに合致するPaneInfoを取得
        for (paneInfo in viewModel.deckValue) {
            // Linear scan over the deck; the first pane whose tab ID equals the stored one is
            // returned.
            val tabId = paneInfo.getTabId(accountIdW, tp.tabDataStore)
            if (tabId == jumpToTabId) {
                return paneInfo
            }
        }

        return null
    }

    private fun getJumpToButton(function: BottomToolbarFunction?): BottomToolbarJumpToButton? {
        // The only place that maps the three jump functions to their config slots. Any other
        // value, including null, yields null so that callers can return early.
        return when (function) {
            BottomToolbarFunction.JUMP_TO_TAB1 -> BottomToolbarConfig.jumpToButton1
            BottomToolbarFunction.JUMP_TO_TAB2 -> BottomToolbarConfig.jumpToButton2
            BottomToolbarFunction.JUMP_TO_TAB3 -> BottomToolbarConfig.jumpToButton3
            else -> null
        }
    }

    fun setNewTweetButtonImage() {
        // Redraws only the NEW_TWEET entries, with the same visible-only check as elsewhere;
        // listeners are left as they are.
        for (buttonConfig in BottomToolbarConfig.buttons) {
            when (buttonConfig.function) {
                BottomToolbarFunction.NEW_TWEET -> {
                    val iconButton = tp.findViewById<View>(buttonConfig.buttonId) as ImageButton
                    setupToolbarImageDescription(
                        tp.findViewById<View>(buttonConfig.layoutId)!!,
                        iconButton,
                        buttonConfig.function,
                        buttonConfig.color,
                        buttonConfig.subIconId
                    )
                }
                else -> {
                    // nop
                }
            }
        }
    }

    // ツールバーの初期設定
    fun setupToolbar(mainAccountServiceType: ServiceType) {
        // Order matters. Height and background are applied first. Then each button gets its
        // visibility, which also draws it, before its listeners are attached. The observers are
        // registered last. Each call runs setObserversToViewModel again.
        val binding = tp.binding
        val toolbarLinearLayout = binding.drawerLayoutArea.bottomToolbarLayout.toolbarLinearLayout
        val layoutParams = toolbarLinearLayout.layoutParams as ViewGroup.LayoutParams
        // The height in BottomToolbarConfig is in dp and is converted to pixels. The params are
        // assigned back to the view so that the new height takes effect.
        layoutParams.height = TkUtil.dipToPixel(tp, BottomToolbarConfig.height)
        toolbarLinearLayout.layoutParams = layoutParams
        if (BottomToolbarConfig.transparent) {
            binding.drawerLayoutArea.pager.setPadding(0, 0, 0, 0)
            binding.drawerLayoutArea.myListDivider.visibility = View.GONE
        } else {
            binding.drawerLayoutArea.pager.setPadding(0, 0, 0, 0)
            binding.drawerLayoutArea.myListDivider.visibility = View.VISIBLE
        }
        // With a transparent bar the wrapper background is left unchanged; otherwise it takes the
        // current theme's background color.
        if (!BottomToolbarConfig.transparent) {
            binding.drawerLayoutArea.bottomToolbarWrapper
                .setBackgroundColor(Theme.currentTheme.bgColor.value)
        }
        val menuButton = binding.drawerLayoutArea.bottomToolbarLayout.menuButton
        menuButton.setImageResource(TPIcons.mainToolbarDotsIconResId)
        // Like new post, the menu button ignores taps while the guide overlay is shown.
        menuButton.setOnClickListener { v: View ->
            // メインオプションメニューの表示
            if (viewModel.enableShowcaseView) return@setOnClickListener // ガイド表示中は処理しない
            ShowMainOptionMenuPresenter(tp).show(v)
        }
        if (BottomToolbarConfig.transparent) {
            menuButton.setBackgroundResource(R.drawable.toolbar_button_bg_transparent)
        } else {
            menuButton.setBackgroundResource(CommonResourceR.drawable.toolbar_button_bg)
        }
        val editionType = viewModel.editionType
        // isHome supplies accountExists for every button in this pass.
        val accountExists = viewModel.isHome
        for (buttonConfig in BottomToolbarConfig.buttons) {
            setupToolbarButtonVisibility(buttonConfig, accountExists, editionType, mainAccountServiceType)
            setupToolbarButtonFunction(buttonConfig, accountExists, editionType)
        }
        setObserversToViewModel()
    }

    // ツールバーの表示状態設定
    fun setupToolbarVisibility(tabServiceType: ServiceType) {
        //ツールバーボタンの表示設定
        val accountExists = viewModel.isHome
        // Refreshes only visibility and images. Listeners from setupToolbar stay as they were, so
        // a button made visible here reacts only if setupToolbar attached a listener to it.
        val editionType = viewModel.editionType

        //ボタンごとループ
        for (buttonConfig in BottomToolbarConfig.buttons) {
            setupToolbarButtonVisibility(buttonConfig, accountExists, editionType, tabServiceType)
        }
    }

    private fun showAccountSelectDialogForNotification() {
        val title = tp.getString(PublicResourceR.string.pane_name_notifications)
        // A Taittsuu tab offers only Taittsuu accounts, and any other tab offers Mastodon, Misskey
        // and Bluesky accounts. ServiceType.Twitter is never offered, so its branch below does
        // nothing.
        val serviceTypes = if (viewModel.currentTabServiceType == ServiceType.Taittsuu) listOf(ServiceType.Taittsuu) else listOf(
            ServiceType.Mastodon,
            ServiceType.Misskey,
            ServiceType.Bluesky
        )
        // The picker starts at the current tab's account, and the chosen account's service decides
        // which screen opens that account's notifications.
        tp.mainUseCaseProvider.showAccountSelectDialog(
            tp, tp.viewModel.currentTabAccountIdWIN, serviceTypes, null, title, null
        ) { tabAccount ->
            when (tabAccount.serviceType) {
                ServiceType.Twitter -> {
                    // nop Twitterには通知ボタンなし
                }
                ServiceType.Bluesky -> {
                    LaunchBsMainActivityPresenter(tp, tabAccount.accountIdWIN).showNotifications()
                }
                ServiceType.Taittsuu -> {
                    LaunchTaiMainActivityPresenter(tp, tabAccount.accountId).showNotifications()
                }
                ServiceType.Mastodon -> {
                    LaunchMstMainActivityPresenter(tp, tabAccount.accountIdWIN).showNotifications()
                }
                ServiceType.Misskey -> {
                    LaunchMkyMainActivityPresenter(tp, tabAccount.accountIdWIN).showNotifications()
                }
            }
        }
    }

    private fun showAccountSelectDialogForSearch() {
        // 対応しているアカウント
        val editionType = viewModel.editionType
        // The accounts offered depend on the edition. Example: ぞーぺん offers Mastodon, Misskey and
        // Bluesky, and the Full editions add Twitter. たいぺん, Light and ついぺんリサーチ get an empty list,
        // and the method returns without showing a dialog.
        val serviceTypes = when (editionType) {
            EditionType.たいぺん -> emptyList()
            EditionType.ぞーぺん -> listOf(ServiceType.Mastodon, ServiceType.Misskey, ServiceType.Bluesky)
            EditionType.FullFree,
            EditionType.FullPremium,
            EditionType.FullKindle,
            -> listOf(ServiceType.Mastodon, ServiceType.Misskey, ServiceType.Bluesky, ServiceType.Twitter)
            EditionType.Light,
            EditionType.ついぺんリサーチ,
            -> emptyList()
        }
        if (serviceTypes.isEmpty()) {
            logger.dd { "投稿可能なアカウントなし" }
            return
        }
        val title = tp.getString(PublicResourceR.string.search_button)
        tp.mainUseCaseProvider.showAccountSelectDialog(
            tp, tp.viewModel.currentTabAccountIdWIN, serviceTypes, null, title, null
        ) { tabAccount ->
            when (tabAccount.serviceType) {
                ServiceType.Twitter -> {
                    // Each service opens its own search screen with an empty query and a null
                    // second argument. ServiceType.Taittsuu is never offered, so its branch does
                    // nothing.
                    LaunchTwMainActivityPresenter(tp, tabAccount.accountId).showSearch("", null)
                }
                ServiceType.Bluesky -> {
                    LaunchBsMainActivityPresenter(tp, tabAccount.accountIdWIN).showSearch("", null)
                }
                ServiceType.Mastodon -> {
                    LaunchMstMainActivityPresenter(tp, tabAccount.accountIdWIN).showSearch("", null)
                }
                ServiceType.Misskey -> {
                    LaunchMkyMainActivityPresenter(tp, tabAccount.accountIdWIN).showSearch("", null)
                }
                ServiceType.Taittsuu -> {
                    // nop
                }
            }
        }
    }

    private fun showJumpToTabSelectDialog(button: BottomToolbarJumpToButton, function: BottomToolbarFunction) {
        // Lists every tab of the deck as a choice and stores the picked tab's ID as this button's
        // target for the main account.
        val builder = tp.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(PublicResourceR.string.select_jump_destination_tab)

        val accountId = accountProvider.mainAccountIdWIN
        // Read once before the loop, so the orange mark reflects the target as it was when the
        // dialog opened.
        val jumpToTabId = button.getJumpToTabId(accountId.accountId)
        for (i in 0 until viewModel.tabCount) {
            // タブIDを取得・作成
            val paneInfo = viewModel.paneInfo(i)
            // Unlike getJumpTargetPaneInfo, this may create and store a tab ID for a pane that has
            // none. Panes that still yield null are left out of the list.
            val tabId = paneInfo.getTabIdOrCreate(accountId, tp.tabDataStore)
            if (tabId == null) {
                logger.dd { "タブIDが取得できない: ${paneInfo.type}" }
                continue
            }

            // Each entry shows the pane's icon in its color, falling back to the default tab icon
            // color, and its title with the sub account.
            val item = builder.addMenu(
                MenuIcon(
                    paneInfo.iconId,
                    paneInfo.getColorOrDefaultIconColor(TPColor.DEFAULT_TAB_ICON_COLOR)
                ),
                paneInfo.getDefaultPageTitleWithRoundedSubAccount(tp),
            ) {
                // 選択したタブIDを保存
                button.setJumpToTabId(accountId.accountId, tabId)

                // Saved through apply(), so the preference write happens in the background while
                // the button object already holds the new ID.
                val editor = PrefUtil.getSharedPreferences().edit()
                button.save(editor)
                editor.apply()

                // ボタン表示を更新
                val buttonConfig = BottomToolbarConfig.buttons.firstOrNull { it.function == function }
                if (buttonConfig != null) {
                    setupToolbarImageDescription(
                        tp.findViewById<View>(buttonConfig.layoutId)!!,
                        tp.findViewById<View>(buttonConfig.buttonId) as ImageButton,
                        function,
                        buttonConfig.color,
                        buttonConfig.subIconId
                    )
                }
            }

            if (tabId == jumpToTabId) {
                // The tab that is the current target gets an orange label on the left of its
                // entry.
                item.setLeftColorLabel(TPColor.COLOR_ORANGE)
            }
        }
        builder.show()
    }
}
