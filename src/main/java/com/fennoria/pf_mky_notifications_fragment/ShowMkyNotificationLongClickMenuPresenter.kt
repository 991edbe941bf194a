/*
 * Shows the long-press menu for one Misskey notification in a timeline fragment. show builds an
 * icon dialog from the fragment's activity. It titles the dialog with the user's screen name and
 * host when a user is given, and adds scroll-to-top and scroll-to-bottom items that call the pager
 * view model. In debug mode it adds one more item whose label lists the notification's fields and
 * which opens the notification debug menu.
 */
package com.fennoria.pf_mky_notifications_fragment

import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.mst_core.getNotificationType
import com.fennoria.pf_mst_notifications_fragment.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.util.TkConfig
import jp.quasatro.util.getToCommaSeparatedStringIfLong
import misskey4j.entity.Notification
import misskey4j.entity.User

class ShowMkyNotificationLongClickMenuPresenter(private val fragment: TimelineFragment) {
    fun show(notification: Notification, user: User?): Boolean {
        // With no attached activity no dialog is shown, yet true is still returned, so the long
        // press counts as handled.
        val activity = fragment.activity ?: return true
        val dialogBuilder = activity.createIconAlertDialogBuilderFromIconProvider()
        if (user != null) {
            dialogBuilder.setTitle("@" + user.getScreenNameWithHost())
        }

        // スクロール操作
        dialogBuilder.addMenu(R.string.menu_scroll_to_top, TPIcons.scrollToTop) {
            fragment.pagerFragmentViewModel.scrollToTop()
        }
        dialogBuilder.addMenu(R.string.menu_scroll_to_bottom, TPIcons.scrollToBottom) {
            fragment.pagerFragmentViewModel.scrollToBottom()
        }

        // デバッグメニュー
        if (TkConfig.debugMode.value) {
            // The label joins the fields with newlines; a null field appears as the text null
            // through string concatenation.
            dialogBuilder.addMenu(
                fragment.getString(R.string.menu_debug) + ":" +
                        "id=" + notification.id.getToCommaSeparatedStringIfLong() + "\n" +
                        "type=" + notification.getNotificationType() + "\n" +
                        "reaction=" + notification.reaction + "\n" +
                        "body=" + notification.body + "\n" +
                        "choice=" + notification.choice + "\n" +
                        "header=" + notification.header + "\n" +
                        "icon=" + notification.icon + "\n" +
                        "achievement=" + notification.achievement,
                TPIcons.debugInfo
            ) {
                // デバッグメニュー
                ShowMkyNotificationDebugMenuPresenter(fragment).showDebugMenu(notification)
            }
        }

        dialogBuilder.create().show()
        return true
    }
}
