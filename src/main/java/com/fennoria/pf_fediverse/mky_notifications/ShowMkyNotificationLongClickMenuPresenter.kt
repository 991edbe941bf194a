/*
 * Builds and shows the long-click menu for a Misskey notification row. The dialog is titled with
 * the user's handle when a user is given, and has scroll-to-top and scroll-to-bottom entries that
 * act on the pager's view model. When TkConfig.debugMode is on, it also has a debug entry whose
 * title lists the notification's id, type and payload fields, and which opens
 * ShowMkyNotificationDebugMenuPresenter.
 */
package com.fennoria.pf_fediverse.mky_notifications

import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core_fediverse.getNotificationType
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.public_resource.R
import jp.quasatro.util.TkConfig
import jp.quasatro.util.getToCommaSeparatedStringIfLong
import misskey4j.entity.Notification
import misskey4j.entity.User

class ShowMkyNotificationLongClickMenuPresenter(
    private val f: LegacyTimelineFragment
) {
    /**
     * Returns true on every path, including when there is no activity and nothing is shown, so the
     * caller always treats the long click as handled.
     */
    fun show(notification: Notification, user: User?): Boolean {
        val activity = f.activity ?: return true

        val builder = activity.createIconAlertDialogBuilderFromIconProvider()

        // Without a user the dialog has no title.
        if (user != null) {
            builder.setTitle("@" + user.getScreenNameWithHost())
        }

        // ここに「ページトップ」「ページ末尾」を追加
        builder.addMenuByAction(
            MenuActionType.ScrollToTop,
        ) {
            f.pagerFragmentViewModel.scrollToTop()
        }

        builder.addMenuByAction(
            MenuActionType.ScrollToBottom,
        ) {
            f.pagerFragmentViewModel.scrollToBottom()
        }

        if (TkConfig.debugMode) {
            // デバッグメニュー
            builder.addMenu(
                MenuIcon(TPIcons.debugInfo),
                title = buildString {
                    append(f.getString(R.string.menu_debug))

                    append(":id=${notification.id.getToCommaSeparatedStringIfLong()}")
                    append("\ntype=${notification.getNotificationType()}")
                    // Null fields appear as the text "null", because Kotlin string templates
                    // render null that way.
                    append("\nreaction=${notification.reaction}")

                    append("\nbody=${notification.body}")
                    append("\nchoice=${notification.choice}")
                    append("\nheader=${notification.header}")
                    append("\nicon=${notification.icon}")
                    append("\nachievement=${notification.achievement}")
                }
            ) {
                ShowMkyNotificationDebugMenuPresenter(f).showDebugMenu(notification)
            }
        }

        builder.create().show()
        return true
    }
}
