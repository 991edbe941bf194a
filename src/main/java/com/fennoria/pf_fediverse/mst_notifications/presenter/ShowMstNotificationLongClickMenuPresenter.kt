/*
 * Builds and shows the long-click menu for a Mastodon notification. It is an icon dialog titled
 * with the account handle when an account is given, with scroll-to-top and scroll-to-bottom
 * through the pager view model. When TkConfig.debugMode is on, it adds an entry that opens
 * ShowMstNotificationDebugMenuPresenter for the same notification.
 */
package com.fennoria.pf_fediverse.mst_notifications.presenter

import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_fediverse.R
import com.fennoria.pf_core.PagerFragmentImpl
import jp.quasatro.util.TkConfig
import jp.quasatro.util.toCommaSeparatedStringIfLong
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Notification

class ShowMstNotificationLongClickMenuPresenter(
    private val fragment: PagerFragmentImpl
) {
    fun show(
        notification: Notification,
        account: Account?
    ): Boolean {
        // Returns true even when the fragment is detached and no dialog appears, the same as after
        // showing it.
        val activity = fragment.activity ?: return true
        val dialog = activity.createIconAlertDialogBuilderFromIconProvider()
        if (account != null) {
            dialog.setTitle("@" + account.acct)
        }
        dialog.addMenu(MenuIcon(TPIcons.scrollToTop), R.string.menu_scroll_to_top) {
            fragment.pagerFragmentViewModel.scrollToTop()
        }
        dialog.addMenu(MenuIcon(TPIcons.scrollToBottom), R.string.menu_scroll_to_bottom) {
            fragment.pagerFragmentViewModel.scrollToBottom()
        }

        // デバッグ情報表示
        if (TkConfig.debugMode) {
            // The label joins the localized debug text with the notification id and its raw type
            // value.
            dialog.addMenu(
                MenuIcon(TPIcons.debugInfo),
                fragment.getString(R.string.menu_debug) +
                        ":id=" + notification.id.toCommaSeparatedStringIfLong +
                        ", type=" + notification.typeValue
            ) {
                    ShowMstNotificationDebugMenuPresenter(fragment).showDebugMenu(notification)
            }
        }

        val alertDialog = dialog.create()
        alertDialog.show()
        return true
    }
}
