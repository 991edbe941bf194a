/*
 * Builds the long-press menu for a direct message, with scroll, delete, block and mute items, plus
 * a debug item. It resolves the other party the same way as the tap menu, from the tab account id
 * and the sender id. Unlike the tap menu, it gives up without a dialog when the activity is gone
 * or the user cannot be loaded. Every path returns true. The dialog is shown but not stored in the
 * fragment's currentDialog.
 */
package com.fennoria.pf_tw_message_timeline_fragment.presenter

import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_tw_message_timeline_fragment.usecase.MessageDeleteUseCase
import com.fennoria.pf_tw_timeline_fragment.TwTimelineFragment
import com.fennoria.pf_tw_timeline_fragment.timeline.presenter.ShowBlockSpamMenuPresenter
import com.fennoria.pf_tw_timeline_fragment.timeline.presenter.ShowTweetDebugMenuPresenter
import jp.quasatro.util.TkConfig
import twitter4j.DirectMessage

class ShowDirectMessageLongClickMenuPresenter(private val f: TwTimelineFragment) {
    // DM選択時メニュー
    fun show(dm: DirectMessage): Boolean {

        // With no activity there is nothing to attach a dialog to, so it returns true at once.
        val activity = f.activity ?: return true

        val isFromSelf = f.tabAccountId.valueAsLong == dm.senderId
        val targetUserId = if (isFromSelf) {
            // 自分 → 相手
            dm.recipientId
        } else {
            // 相手 → 自分
            dm.senderId
        }
        val user = f.rawDataRepository.loadUser(targetUserId)
        // The title and the block item both need the user, so an unknown user ends the menu here
        // instead of showing a partial one.
        if (user == null) {
            return true
        }

        val dialogBuilder = createIconAlertDialogBuilderFromIconProvider(activity)

        val dmTitle = if (isFromSelf) {
            f.getString(R.string.message_for, "@" + user.screenName)
        } else {
            f.getString(R.string.message_from, "@" + user.screenName)
        }
        dialogBuilder.setTitle(dmTitle)

        // 先頭(上)に戻る
        dialogBuilder.addMenu(R.string.menu_scroll_to_top, TPIcons.scrollToTop) {
            // リスト上部に戻る
            f.pagerFragmentViewModel.scrollToTop()
        }

        // 最下部に戻る
        dialogBuilder.addMenu(R.string.menu_scroll_to_bottom, TPIcons.scrollToBottom) {
            // リスト最後に戻る
            f.pagerFragmentViewModel.scrollToBottom()
        }

        // メッセージ削除
        dialogBuilder.addMenu(R.string.menu_delete_message, TPIcons.delete) {
            MessageDeleteUseCase(f, dm).showDeleteConfirmDialog()
        }

        // ブロック・ミュート
        dialogBuilder.addMenu(R.string.menu_misc_block_mute, TPIcons.block) {
            // The two callbacks pass the block or unblock result on to the fragment's matching
            // handlers.
            ShowBlockSpamMenuPresenter(f).showUserBlockSpamMenu(
                    user,
                    { f.onAfterBlockUser(it) },
                    { f.onAfterDestroyBlockUser(it) }
            )
        }

        // デバッグ情報
        if (TkConfig.debugMode.value) {
            dialogBuilder.addMenu(f.getString(R.string.menu_debug) + ":" + dm.id, TPIcons.debugInfo) {
                val presenter = ShowTweetDebugMenuPresenter(f)
                presenter.showDebugMenuForDM(dm)
            }
        }

        // The dialog is not kept in f.currentDialog, unlike in the other two message menus.
        dialogBuilder.create().show()

        // A shown dialog also returns true, the same as both early exits.
        return true
    }
}
