/*
 * Builds and shows the long-press menu for a Mastodon account in a timeline tab. The menu's title
 * is the account's screen name, resolved against the tab account's instance. Its items scroll the
 * pager to the top or bottom and start a mute confirmation. In debug mode it adds one more item
 * that shows the user id. show returns true only when the dialog was shown, so the caller can tell
 * whether the long press was handled.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.presenter.MuteUserPresenter
import com.fennoria.pf_fediverse.mst_timeline.MstTimelineFragment
import com.fennoria.public_resource.R
import jp.quasatro.util.TkConfig
import jp.quasatro.util.toCommaSeparatedStringIfLong
import mastodon4j.api.entity.Account

class ShowMstUserLongClickMenuPresenter(private val f: MstTimelineFragment) {
    fun show(
        account: Account?,
    ): Boolean {
        // With no hosting activity there is nothing to build the dialog on, so the press is
        // reported as unhandled.
        val activity = f.activity
            ?: return false
        if (account != null) {
            // A null screen name also ends in false, so no menu appears for an account whose name
            // cannot be resolved.
            val screenNameWIN = account.toScreenNameWIN(f.tabAccountIdWIN.instanceName)
            if (screenNameWIN != null) {
                val builder = activity.createIconAlertDialogBuilderFromIconProvider()
                builder.setTitle("@$screenNameWIN")
                builder.addMenuByAction(MenuActionType.ScrollToTop) {
                    f.pagerFragmentViewModel.scrollToTop()
                }
                builder.addMenuByAction(MenuActionType.ScrollToBottom) {
                    f.pagerFragmentViewModel.scrollToBottom()
                }

                // ミュート追加
                builder.addMenuByAction(MenuActionType.Mute) {
                    // The mute confirmation receives the same instance-qualified name that the
                    // title shows.
                    MuteUserPresenter(f).confirmMastodonOrMisskeyUserMute(screenNameWIN)
                }

                // デバッグ情報
                if (TkConfig.debugMode) {
                    // This item only displays the id, formatted by toCommaSeparatedStringIfLong,
                    // and its action body is empty.
                    builder.addMenu(MenuIcon(TPIcons.debugInfo), f.getString(R.string.menu_debug) + ":userId[${account.id.toCommaSeparatedStringIfLong}]") {
                    }
                }

                // ダイアログ表示
                builder.create().show()
                return true
            }
        }
        return false
    }
}
