/*
 * Switches the main screen to an existing tab that matches a request and, when none matches, opens
 * a separate screen through a service-specific launch presenter instead. Every public entry point
 * builds a predicate over PaneInfo and hands it to the private moveToTab, which scans the tabs
 * from index 0 and selects the first match through setCurrentTab. The public moveToTab overload
 * adds the common filter of pane type plus account, with both sides normalized against the main
 * account, and an optional extra condition. The service type, taken from the main account or the
 * current tab, decides which pane types are looked for and which launch presenter serves as the
 * fallback.
 */
package com.fennoria.main_usecase_impl

import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.getTabId
import com.fennoria.core_bsky.presenter.LaunchBsMainActivityPresenter
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.core_taittsuu.presenter.LaunchTaiMainActivityPresenter
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.DeckType
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TabId
import com.fennoria.main_usecase_api.MoveTabPresenter
import com.fennoria.shared_core.util.lookupServiceType
import com.fennoria.shared_core.util.orMainAccountIdWIN
import jp.quasatro.util.MyLog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MoveTabPresenterImpl(private val tp: FennoRiaInterface) : MoveTabPresenter {
    /**
     * Read from tp on first use and then reused; a few error paths below log through tp.logger
     * directly instead.
     */
    private val logger by lazy { tp.logger }

    /**
     * Only selects a tab and never opens a screen, so if no home pane for the main account's
     * service exists, nothing happens. For Twitter, the edition check picks TW_SEARCH_EDITION_HOME
     * over TW_HOME_TIMELINE.
     */
    override fun moveToHomeTab() {
        when (tp.accountProvider.mainAccountServiceType) {
            ServiceType.Twitter -> {
                if (tp.viewModel.editionType.isついぺんリサーチ()) {
                    moveToTab(PaneType.TW_SEARCH_EDITION_HOME, AccountIdWIN.DEFAULT)
                } else {
                    moveToTab(PaneType.TW_HOME_TIMELINE, AccountIdWIN.DEFAULT)
                }
            }
            ServiceType.Mastodon -> moveToTab(PaneType.MST_HOME_TIMELINE, AccountIdWIN.DEFAULT)
            ServiceType.Misskey -> moveToTab(PaneType.MKY_HOME_TIMELINE, AccountIdWIN.DEFAULT)
            ServiceType.Taittsuu -> moveToTab(PaneType.TAI_HOME_TIMELINE, AccountIdWIN.DEFAULT)
            ServiceType.Bluesky -> moveToTab(PaneType.BS_HOME_TIMELINE, AccountIdWIN.DEFAULT)
        }
    }

    override fun moveToNoteTabOrStartActivity(accountIdWIN: AccountIdWIN) {
        logger.dd { "start: accountIdWIN[${accountIdWIN}]" }
        // The extra condition narrows MKY_USER_NOTES panes. When this screen was opened with deck
        // type MKY_USERTIMELINE, only a pane whose screenNameWIN is set and equals the intent's
        // target user matches. Otherwise only a pane with no screenNameWIN counts, so panes for
        // other users are skipped.
        if (!moveToTab(PaneType.MKY_USER_NOTES, accountIdWIN, { pi ->
                val paneAccountIdWIN = pi.param.screenNameWIN
                if (tp.viewModel.intentData.deckType == DeckType.MKY_USERTIMELINE) {
                    logger.dd { "個別ユーザーのタイムラインを開いてるのでそのユーザーのタイムラインタブであることを確認する: paneInfo[${paneAccountIdWIN}], intent[${tp.viewModel.intentData.targetUserScreenNameWIN}]" }
                    paneAccountIdWIN != null && paneAccountIdWIN == tp.viewModel.intentData.targetUserScreenNameWIN
                } else {
                    logger.dd { "個別ユーザー以外の MKY_USER_NOTES タブは「ホーム」と見なして「自分のツイート」タブを開く" }
                    paneAccountIdWIN == null
                }
            })) {
            // タブがないのでActivityを開く
            val targetScreenNameWIN = tp.accountRepository.accounts
                .find { it.accountIdWIN == accountIdWIN }
                ?.screenNameWIN
            // The fallback needs the account's screen name. If no stored account has this
            // accountIdWIN, or that account has none, an error is logged and the method returns
            // without opening anything.
            targetScreenNameWIN
                ?: run {
                    tp.logger.ee("該当アカウント不明")
                    return
                }
            val presenter = LaunchMkyMainActivityPresenter(tp, accountIdWIN)
            presenter.showUserTimeline(accountIdWIN.accountId.rawValue, targetScreenNameWIN, false)
        }
    }

    override fun moveToTootTabOrStartActivity(accountIdWIN: AccountIdWIN) {
        logger.dd { "start: accountIdWIN[${accountIdWIN}]" }
        // Same matching as the Misskey notes case above, applied to MST_USER_TOOTS and the
        // MST_USERTIMELINE deck type.
        if (!moveToTab(PaneType.MST_USER_TOOTS, accountIdWIN, { pi ->
                val paneAccountIdWIN = pi.param.screenNameWIN
                if (tp.viewModel.intentData.deckType == DeckType.MST_USERTIMELINE) {
                    logger.dd { "個別ユーザーのタイムラインを開いてるのでそのユーザーのタイムラインタブであることを確認する: paneInfo[${paneAccountIdWIN}], intent[${tp.viewModel.intentData.targetUserScreenNameWIN}]" }
                    paneAccountIdWIN != null && paneAccountIdWIN == tp.viewModel.intentData.targetUserScreenNameWIN
                } else {
                    logger.dd { "個別ユーザー以外の MST_USER_TOOTS タブは「ホーム」と見なして「自分のツイート」タブを開く" }
                    paneAccountIdWIN == null
                }
            })) {
            // タブがないのでActivityを開く
            val targetScreenNameWIN = tp.accountRepository.accounts
                .find { it.accountIdWIN == accountIdWIN }
                ?.screenNameWIN
            // Same fallback rule: without a matching stored account and screen name, nothing is
            // launched.
            targetScreenNameWIN
                ?: run {
                    tp.logger.ee("該当アカウント不明")
                    return
                }
            val presenter = LaunchMstMainActivityPresenter(tp, accountIdWIN)
            presenter.showUserTimeline(accountIdWIN.accountId.rawValue, targetScreenNameWIN, false)
        }
    }

    override fun moveToTweetTabOrStartActivity(accountId: AccountId) {
        logger.dd { "start: accountId[$accountId]" }
        // ユーザーのツイートタブをさがす
        val pageType = PaneType.TW_USER_TWEET

        // Twitter variant of the matching. When the deck type is TW_USERTIMELINE, the pane's
        // screenName raw value is compared with intentData.targetData; otherwise only a pane
        // without a screen name matches. The account is wrapped with withTwitterInstance so the
        // shared overload can compare it.
        if (!moveToTab(pageType, accountId.withTwitterInstance) { pi ->
                val generatedTabAccountId = pi.param.screenName?.rawValue
                if (tp.viewModel.intentData.deckType == DeckType.TW_USERTIMELINE) {
                    generatedTabAccountId != null && generatedTabAccountId == tp.viewModel.intentData.targetData
                } else {
                    generatedTabAccountId == null
                }
            }) {
            // タブがないのでActivityを開く

            // 自分自身のユーザー画面を開く
            val presenter = LaunchTwMainActivityPresenter(tp)
            // The fallback screen name comes from the current tab's account and is passed on to
            // showUserTimeline even when it is null.
            val accountScreenName = tp.viewModel.currentTabAccountScreenNameWIN?.screenName
            presenter.showUserTimeline(false, accountScreenName)
        }
    }

    override fun moveToMessageTabOrStartActivity() {
        // The service type comes from the current tab here. Only Mastodon has a message list; the
        // other services either do nothing or just log a warning.
        when (tp.viewModel.getCurrentTabServiceType()) {
            ServiceType.Twitter -> {
                // 何もしない
            }
            ServiceType.Mastodon -> {
                // メッセージ一覧
                if (!moveToTab(PaneType.MST_DM_THREAD_LIST, AccountIdWIN.DEFAULT)) {
                    // メッセージ一覧画面へ
                    val presenter = LaunchMstMainActivityPresenter(tp, tp.viewModel.getCurrentTabAccountIdWIN())
                    presenter.showMessageThreadList()
                }
            }
            ServiceType.Misskey -> {
                // 何もしない
            }
            ServiceType.Taittsuu -> {
                logger.ww("Taittsuu is not supported")
            }
            ServiceType.Bluesky -> {
                logger.ww("Bluesky is not supported")
            }
        }
    }

    override fun moveToOtherTab(tabId: TabId?): Boolean {
        logger.dd { "▼start, tabId[$tabId]" }
        // 該当するタブを探す
        val mainAccountIdWIN = tp.viewModel.accountProvider.mainAccountIdWIN
        return moveToTab { pi ->
            val generatedTabId = pi.getTabId(mainAccountIdWIN, tp.tabDataStore)

            // 移動先のTabIdと同じならtrue
            generatedTabId != null && generatedTabId == tabId
        }
    }

    override fun moveToProfileTab() {
        // Looks only for the main account's TW_PROFILE pane and has no fallback screen.
        moveToTab(PaneType.TW_PROFILE, AccountIdWIN.DEFAULT)
    }

    override fun moveToNotificationTabOrStartActivity() {
        val currentTabAccountIdWIN = tp.viewModel.getCurrentTabAccountIdWIN()
        // The service is looked up from the current tab's account. When the lookup gives null
        // nothing happens, and for Twitter no tab is looked for. The same account is used both to
        // match the notifications pane and to open the fallback screen.
        when (currentTabAccountIdWIN.lookupServiceType(tp.accountRepository)) {
            ServiceType.Twitter -> {
                // 何もしない
            }
            ServiceType.Mastodon -> {
                if (!moveToTab(PaneType.MST_NOTIFICATIONS, currentTabAccountIdWIN)) {
                    // タブがない場合はActivityを開く
                    val presenter = LaunchMstMainActivityPresenter(tp, currentTabAccountIdWIN)
                    presenter.showNotifications()
                }
            }
            ServiceType.Misskey -> {
                if (!moveToTab(PaneType.MKY_NOTIFICATIONS, currentTabAccountIdWIN)) {
                    // タブがない場合はActivityを開く
                    val presenter = LaunchMkyMainActivityPresenter(tp, currentTabAccountIdWIN)
                    presenter.showNotifications()
                }
            }
            ServiceType.Taittsuu -> {
                if (!moveToTab(PaneType.TAI_NOTIFICATIONS, currentTabAccountIdWIN)) {
                    // The Taittsuu presenter takes the plain accountId rather than the
                    // AccountIdWIN.
                    val presenter = LaunchTaiMainActivityPresenter(tp, currentTabAccountIdWIN.accountId)
                    presenter.showNotifications()
                }
            }
            ServiceType.Bluesky -> {
                if (!moveToTab(PaneType.BS_NOTIFICATIONS, currentTabAccountIdWIN)) {
                    // タブがない場合はActivityを開く
                    val presenter = LaunchBsMainActivityPresenter(tp, currentTabAccountIdWIN)
                    presenter.showNotifications()
                }
            }
            null -> {}
        }
    }

    override fun moveToSearchTabOrStartActivity(s: String?) {
        logger.dd { "[${s}]" }
        // A null query becomes an empty string for the screen launch, while the original s is kept
        // to decide whether to inject a query into an existing tab.
        val searchString = s ?: ""

        val currentTabAccountIdWIN = tp.viewModel.getCurrentTabAccountIdWIN()
        val mainAccountIdWIN = tp.accountProvider.mainAccountIdWIN
        // Search tabs are reused only for the main account. With another account's tab selected,
        // the tab scan is skipped and a search screen for that account is opened directly.
        if (currentTabAccountIdWIN != mainAccountIdWIN) {
            // メインアカウント以外のタブが選択されているなら、そのアカウントを設定して検索Activity開く
            launchSearchActivity(currentTabAccountIdWIN, searchString)
            return
        }

        // 検索タブを探す
        if (moveToTab { pi ->
                // 検索タブを探す
                if (pi.type == PaneType.TW_SEARCH && pi.param.searchName == null) {
                    // use it
                } else if (pi.type == PaneType.MST_SEARCH && pi.param.searchName == null) {
                    // use it
                } else if (pi.type == PaneType.MKY_SEARCH && pi.param.searchName == null) {
                    // use it
                } else if (pi.type == PaneType.BS_SEARCH && pi.param.searchName == null) {
                    // use it
                } else if (pi.type == PaneType.TAI_SEARCH && pi.param.searchName == null) {
                    // use it
                } else {
                    return@moveToTab false
                }

                true
            }
        ) {
            logger.dd { "検索タブに移動" }
            // Only a non-null s is pushed to the tab. With s null, the search tab is just selected
            // and its current query is left alone.
            if (s != null) {
                // set search string
                tp.lifecycleScope.launch {
                    // The value is published from a coroutine 100 ms after setCurrentTab has
                    // already been called, so it arrives after the tab switch was requested rather
                    // than within the same call.
                    delay(100) // wait a moment
                    tp.viewModel.startSearchOnCurrentTab.value = s
                }
            }
            return
        }

        logger.dd { "検索タブがないのでActivityを開く" }
        launchSearchActivity(mainAccountIdWIN, searchString)
    }

    private fun launchSearchActivity(currentTabAccountIdWIN: AccountIdWIN, searchString: String) {
        // Twitter and Taittsuu presenters take the plain accountId, while the other three take the
        // AccountIdWIN. A null service lookup opens nothing, and the second showSearch argument is
        // always null.
        when (currentTabAccountIdWIN.lookupServiceType(tp.accountRepository)) {
            ServiceType.Twitter -> LaunchTwMainActivityPresenter(tp,
                currentTabAccountIdWIN.accountId).showSearch(searchString, null)
            ServiceType.Mastodon -> LaunchMstMainActivityPresenter(tp,
                currentTabAccountIdWIN).showSearch(searchString, null)
            ServiceType.Misskey -> LaunchMkyMainActivityPresenter(tp,
                currentTabAccountIdWIN).showSearch(searchString, null)
            ServiceType.Taittsuu -> LaunchTaiMainActivityPresenter(tp,
                currentTabAccountIdWIN.accountId).showSearch(searchString, null)
            ServiceType.Bluesky -> LaunchBsMainActivityPresenter(tp,
                currentTabAccountIdWIN).showSearch(searchString, null)
            null -> {}
        }
    }

    override fun moveToReplyTabOrStartActivity() {
        // Each service looks for its reply pane type with AccountIdWIN.DEFAULT, which moveToTab
        // normalizes through the main account. When no pane matches, Twitter and Taittsuu open the
        // reply screen with getCurrentTabAccountIdOrDefault, and Mastodon and Misskey with
        // getCurrentTabAccountIdWIN. Bluesky only logs a warning.
        when (tp.viewModel.getCurrentTabServiceType()) {
            ServiceType.Twitter -> {
                val pageType = PaneType.TW_REPLY
                if (!moveToTab(pageType, AccountIdWIN.DEFAULT)) {
                    // メイン画面へ
                    val presenter = LaunchTwMainActivityPresenter(tp, tp.viewModel.getCurrentTabAccountIdOrDefault())
                    presenter.showReply()
                }
            }
            ServiceType.Mastodon -> {
                // 返信タブを探す
                val pageType = PaneType.MST_REPLY
                if (!moveToTab(pageType, AccountIdWIN.DEFAULT)) {
                    // メイン画面へ
                    val presenter = LaunchMstMainActivityPresenter(tp, tp.viewModel.getCurrentTabAccountIdWIN())
                    presenter.showReply()
                }
            }
            ServiceType.Misskey -> {
                // 返信タブを探す
                val pageType = PaneType.MKY_REPLY
                if (!moveToTab(pageType, AccountIdWIN.DEFAULT)) {
                    // メイン画面へ
                    val presenter = LaunchMkyMainActivityPresenter(tp, tp.viewModel.getCurrentTabAccountIdWIN())
                    presenter.showReply()
                }
            }

            ServiceType.Taittsuu -> {
                // 返信タブを探す
                val pageType = PaneType.TAI_REPLY
                if (!moveToTab(pageType, AccountIdWIN.DEFAULT)) {
                    // メイン画面へ
                    LaunchTaiMainActivityPresenter(tp, tp.viewModel.getCurrentTabAccountIdOrDefault()).showReply()
                }
            }

            ServiceType.Bluesky -> {
                // NOP
                logger.ww("Bluesky is not supported")
            }
        }
    }

    override fun moveToTab(pageType: PaneType, accountIdWIN: AccountIdWIN, additionalCondition: ((paneInfo: PaneInfo) -> Boolean)?): Boolean {
        val mainAccountIdWIN = tp.accountProvider.mainAccountIdWIN
        // Both the requested account and each pane's account pass through orMainAccountIdWIN with
        // the same main account, so they are compared in one form. For example, when asked for
        // MST_NOTIFICATIONS with account A, a MST_NOTIFICATIONS pane whose normalized account is B
        // fails the account check, and the scan moves on.
        val targetAccountIdWIN = accountIdWIN.orMainAccountIdWIN(mainAccountIdWIN)
        logger.dd { "▼start requested[$pageType][$accountIdWIN], mainAccountId[$mainAccountIdWIN]" }
        return moveToTab { pi ->
            // pageTypeが異なれば不正解
            if (pi.type != pageType) {
                return@moveToTab false
            }

            val foundAccountIdWIN = pi.accountIdWIN.orMainAccountIdWIN(mainAccountIdWIN)
            if (foundAccountIdWIN != targetAccountIdWIN) {
                return@moveToTab false
            }

            // 追加の判定条件をクリアしていれば正解
            if (additionalCondition != null) {
                if (!additionalCondition(pi)) {
                    return@moveToTab false
                }
            }

            // OK
            true
        }
    }

    /**
     * Tabs are tested from index 0 upward and the first match wins. With panes [TW_HOME_TIMELINE,
     * MST_REPLY, MST_REPLY] and a MST_REPLY predicate, index 1 is selected. Zero tabs, or no
     * match, returns false without changing the current tab.
     */
    private fun moveToTab(predicate: (PaneInfo) -> Boolean): Boolean {
        val viewModel = tp.viewModel
        for (i in 0 until viewModel.getTabCount()) {
            val pi = viewModel.paneInfo(i)
            if (!predicate(pi)) {
                continue
            }

            // The title is computed on every match but is used only in the debug log line below.
            val pageTitle = pi.getDefaultPageTitleWithSubAccount(tp)
            logger.dd {
                "${MyLog.getCallerMethodName()} : ▼move to $i, [" + pi.type + "], " +
                        "accountId[" + pi.accountIdWIN + "], " +
                        "tabKey[" + pi.tabKey + "]: [$pageTitle]"
            }
            // Selecting the tab is the only side effect. Callers use the returned true to skip
            // their fallback screen launch.
            viewModel.setCurrentTab(i)
            return true
        }

        // not found
        return false
    }
}
