/*
 * Shows a sub-menu of actions for a tapped link: open it in the in-app browser, open it
 * externally, search for it, or copy it. Translation URLs and poll-progress URLs return early, so
 * no dialog appears and onFinished is not called. Every menu action ends by calling onFinished
 * when it is non-null.
 */
package com.fennoria.main_usecase_impl.usecase

import android.widget.Toast
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core.inline_translation.InlineTranslationDelegate
import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.core_tw.util.PollsDelegate
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import jp.quasatro.util.TkBrowserUtil
import jp.quasatro.util.TkUtil
import com.fennoria.public_resource.R as PublicResourceR

class ShowUrlSubMenuPresenter(
    private val tp: FennoRiaInterface,
) {
    private val logger = tp.logger

    fun show(
        url: String,
        onFinished: (() -> Unit)?,
    ) {
        // These checks run before anything is built, so these internal links never show the
        // sub-menu.
        if (InlineTranslationDelegate.isTranslationUrl(url)) {
            logger.dd { "翻訳用URLなので無視する[$url]" }
            return
        }
        if (PollsDelegate.isPollProgressUrl(url)) {
            logger.dd { "アンケートの途中経過表示URLなので無視する[$url]" }
            return
        }

        logger.dd { "URLのサブメニュー表示[$url]" }

        // サブメニューを表示
        val dialogBuilder = createIconAlertDialogBuilderFromIconProvider(tp)

        // 「アプリ内ブラウザで開く」
        dialogBuilder.addMenu(
            MenuIcon(TPIcons.shareWithBrowser),
            PublicResourceR.string.config_open_link_with_internal_browser,
        ) {
            // When openBrowserWithChromeCustomTabs returns false, the same URL falls back to the
            // external browser.
            if (!tp.openBrowserWithChromeCustomTabs(url)) {
                TkBrowserUtil.openExternalBrowserWithoutTwitterOfficialApp(tp, url)
            }
            onFinished?.invoke()
        }

        // 「外部ブラウザで開く」
        dialogBuilder.addMenuByAction(
            MenuActionType.OpenBrowser,
        ) {
            TkBrowserUtil.openExternalBrowserWithoutTwitterOfficialApp(tp, url)
            onFinished?.invoke()
        }

        // 「URL検索」(mast)
        if (tp.viewModel.currentTabServiceType == ServiceType.Mastodon) {
            dialogBuilder.addMenu(
                MenuIcon(TPIcons.shareWithBrowser),
                PublicResourceR.string.url_search,
            ) {
                val mastodonMainActivityStarter =
                    LaunchMstMainActivityPresenter(tp, tp.viewModel.currentTabAccountIdWIN)
                mastodonMainActivityStarter.showSearch(url, url)
                onFinished?.invoke()
            }
        }

        // 「リンクをコピー」
        dialogBuilder.addMenuByAction(
            MenuActionType.CopyContent,
        ) {
            // The raw URL is copied to the clipboard, and a short toast confirms the copy before
            // the callback runs.
            TkUtil.setTextToClipboard(tp, url)
            Toast
                .makeText(tp, PublicResourceR.string.browser_url_confirm_copied, Toast.LENGTH_SHORT)
                .show()
            onFinished?.invoke()
        }

        dialogBuilder.create().show()
    }
}
