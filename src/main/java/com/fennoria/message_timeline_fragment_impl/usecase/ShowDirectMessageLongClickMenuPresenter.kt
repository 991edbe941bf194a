/*
 * Builds and shows the long-press menu for a direct message. It works out the other party of the
 * conversation, loads that user from the fragment's raw data repository, and fills an icon alert
 * dialog with entries for scroll to top, scroll to bottom and block/mute, plus a debug entry when
 * debug mode is on. No dialog appears when the fragment has no activity or the user can't be
 * loaded.
 */
package com.fennoria.message_timeline_fragment_impl.usecase

import com.fennoria.domain.TPIcons
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.presenter.ShowBlockSpamMenuPresenter
import com.fennoria.timeline_fragment_impl.timeline.presenter.ShowTweetDebugMenuPresenter
import jp.quasatro.util.TkConfig
import twitter4j.DirectMessage

/**
 * ui のロングクリックのメニュー表示だけを担当する
 */
class ShowDirectMessageLongClickMenuPresenter(val mFragment: TimelineFragment) {
    fun show(dm: DirectMessage): Boolean {
        mFragment.activity?.let { activity ->
            val sentByMe = mFragment.tabAccountUserId.value == dm.senderId
            // The other party is the recipient when the tab's account sent the message. For
            // example, with account 100, sender 100 and recipient 200, the user loaded is 200 and
            // the title uses message_for.
            val userId = if (sentByMe) dm.recipientId else dm.senderId
            // A null user skips the whole dialog, with no toast or log.
            mFragment.rawDataRepository.loadUser(userId)?.let { user ->
                val iconAlertDialogBuilder = mFragment.iconProvider.createIconAlertDialogBuilder(activity)
                iconAlertDialogBuilder.setTitle(
                    if (sentByMe) {
                        mFragment.getString(R.string.message_for, "@${user.screenName}")
                    } else {
                        mFragment.getString(R.string.message_from, "@${user.screenName}")
                    }
                )
                iconAlertDialogBuilder.addMenu(
                    R.string.menu_scroll_to_top,
                    TPIcons.scrollToTop
                ) {
                    mFragment.onClickToolbarScrollToTopButton()
                }
                iconAlertDialogBuilder.addMenu(
                    R.string.menu_scroll_to_bottom,
                    TPIcons.scrollToBottom
                ) {
                    mFragment.onClickToolbarScrollToBottomButton()
                }
                iconAlertDialogBuilder.addMenu(
                    R.string.menu_misc_block_mute,
                    TPIcons.block
                ) {
                    // The block/mute submenu targets the loaded other party, never the tab's own
                    // account, and each click builds a fresh presenter.
                    ShowBlockSpamMenuPresenter(mFragment).showUserBlockSpamMenu(user)
                }

                if (TkConfig.debugMode.value) {
                    // The label is the debug string plus the message id, e.g. "Debug:12345".
                    iconAlertDialogBuilder.addMenu(
                        "${mFragment.getString(R.string.menu_debug)}:${dm.id}",
                        TPIcons.debugInfo
                    ) {
                        ShowTweetDebugMenuPresenter(mFragment).showDebugMenuForDM(dm)
                    }
                }

                val dialog = iconAlertDialogBuilder.create()
                dialog.show()
            }
        }
        // True is returned on every path, including when nothing was shown.
        return true
    }
}
