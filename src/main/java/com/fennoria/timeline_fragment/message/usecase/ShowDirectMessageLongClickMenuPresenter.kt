/*
 * Builds and shows the long-press dialog for a direct message in a timeline fragment, titled with
 * the other party in the conversation. show first checks whether the tab's account sent the
 * message, loads the other user from the fragment's raw data repository, then adds scroll,
 * block/mute and, in debug mode, debug entries to an icon dialog builder. If the fragment has no
 * activity or loadUser returns null, nothing is shown.
 */
package com.fennoria.timeline_fragment.message.usecase

import c.b.a.a.a.IconType
import com.fennoria.domain.FuncColor
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.timeline_fragment.R
import com.fennoria.timeline_fragment.timeline.TimelineFragment
import com.fennoria.timeline_fragment.timeline.presenter.ShowBlockSpamMenuPresenter
import com.fennoria.timeline_fragment.timeline.presenter.ShowTweetDebugMenuPresenter
import jp.quasatro.util.TkConfig
import twitter4j.DirectMessage

class ShowDirectMessageLongClickMenuPresenter(
    private val mFragment: TimelineFragment) {
    fun show(dm: DirectMessage): Boolean {
        mFragment.activity?.let { activity ->
            val sentByTabUser = (mFragment.getTabAccountUserId().value == dm.senderId)
            val targetUserId = if (sentByTabUser) dm.recipientId else dm.senderId
            // A null user ends the let block early, so no dialog is built.
            val targetUser = mFragment.rawDataRepository.loadUser(targetUserId) ?: return@let

            val builder: IconAlertDialogBuilder = mFragment.iconProvider.createIconAlertDialogBuilder(activity)
            val title = if (sentByTabUser) {
                mFragment.getString(R.string.message_for, "@" + targetUser.screenName) // Message for @hoge
            } else {
                mFragment.getString(R.string.message_from, "@" + targetUser.screenName) // Message from @hoge
            }
            builder.setTitle(title)

            // 上へスクロール
            run {
                builder.addMenu(
                    R.string.menu_scroll_to_top,
                    IconType.UP,
                    FuncColor.view
                ) { mFragment.onClickToolbarScrollToTopButton() }
            }

            // 下へスクロール
            run {
                builder.addMenu(
                    R.string.menu_scroll_to_bottom,
                    IconType.DOWN,
                    FuncColor.view
                ) { mFragment.onClickToolbarScrollToBottomButton() }
            }

            // ブロック、ミュート機能
            run {
                builder.addMenu(
                    R.string.menu_misc_block_mute,
                    IconType.BLOCK,
                    FuncColor.twitterActionDelete
                ) { ShowBlockSpamMenuPresenter(mFragment).showUserBlockSpamMenu(targetUser) }
            }

            // デバッグ
            if (TkConfig.debugMode) {
                // The debug entry's label ends with a colon and the message id.
                builder.addMenu(
                    mFragment.getString(R.string.menu_debug) + ":" + dm.id,
                    IconType.INFO,
                    FuncColor.twiccaDebug
                ) { ShowTweetDebugMenuPresenter(mFragment).showDebugMenuForDM(dm) }
            }

            builder.create().show()
        }

        // Returns true on every path, including when no dialog was shown.
        return true
    }
}
