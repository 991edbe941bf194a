/*
 * Builds and shows the long-click menu for a conversation row in a legacy timeline. It is an icon
 * dialog, titled with the account handle when one is given, offering scroll-to-top and
 * scroll-to-bottom through the fragment's pager view model. In debug mode it adds an entry that
 * passes the conversation to ShowConversationDebugMenuPresenter.
 */
package com.fennoria.pf_fediverse.mst_notifications.message

import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_fediverse.R
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import jp.quasatro.util.TkConfig
import jp.quasatro.util.toCommaSeparatedStringIfLong
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Conversation

class ShowMstConversationLongClickMenuPresenter(
    private val fragment: LegacyTimelineFragment
) {
    fun show(
        conversation: Conversation,
        account: Account?
    ): Boolean {
        // A detached fragment has no activity, so no dialog is built, yet true is still returned,
        // the same as on the path that shows the dialog.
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
            // The label carries the conversation id and the id of its last status, which prints as
            // null when the conversation has none.
            dialog.addMenu(
                MenuIcon(TPIcons.debugInfo),
                fragment.getString(R.string.menu_debug) +
                        ":id=" + conversation.id.toCommaSeparatedStringIfLong +
                        ", status=" + conversation.lastStatus?.id
            ) {
                    ShowConversationDebugMenuPresenter(fragment).showDebugMenu(conversation)
            }
        }

        val alertDialog = dialog.create()
        alertDialog.show()
        return true
    }
}
