/*
 * Shows a menu dialog titled with the user's handle that offers a block or unblock entry and a
 * spam-report entry. Whether the user is blocked is read from the tab account's blocked-ids
 * repository when the dialog is built. That check picks the entry's label and which
 * TwBlockUserPresenter confirmation it triggers, and the matching callback is handed through.
 * Blocking and reporting themselves are delegated to TwBlockUserPresenter and
 * ReportSpamUserUseCase.
 */
package com.fennoria.pf_tw.timeline.presenter

import com.fennoria.icon_api.MenuIcon
import com.fennoria.core.AppCache
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_tw.R
import com.fennoria.pf_tw.timeline.usecase.ReportSpamUserUseCase
import twitter4j.User

class ShowBlockSpamMenuPresenter(
    private val fragment: PagerFragmentImpl
) {

    /**
     * ユーザーに対するブロック・スパム通報メニューを表示する
     *
     * @param afterBlocked ブロック後に呼び出される
     * @param afterUnblocked ブロック解除後に呼び出される
     */
    fun showUserBlockSpamMenu(
        tweeter: User?,
        afterBlocked: ((User)->Unit),
        afterUnblocked: ((User)->Unit)
    ) {
        // Returns silently when there is no user or the fragment is not attached to an activity.
        if (tweeter == null) return

        val activity = fragment.activity ?: return

        val screenName = tweeter.screenName
        val dialog = activity.createIconAlertDialogBuilderFromIconProvider()
        dialog.setTitle("@$screenName")

        // block
        val blockTitleId: Int
        val blockIcon: IconWithColor
        val blockClickedListener: () -> Unit
        // Block state is read once, so the entry keeps the state from when the dialog opened even
        // if the block list changes later.
        if (AppCache.getTwBlocksUserIdsRepository(fragment.tabAccountId)
                .isBlocking(tweeter.id)
        ) {
            // ブロック済みユーザー(アンブロック)
            blockTitleId = R.string.menu_delete_from_block_list
            // Both branches use the same icon; only the label and the action differ.
            blockIcon = TPIcons.block
            blockClickedListener = {
                TwBlockUserPresenter(fragment).confirmUnblockUser(tweeter, afterUnblocked)
            }
        } else {
            // 未ブロックユーザー
            blockTitleId = R.string.menu_block
            blockIcon = TPIcons.block
            blockClickedListener = {
                TwBlockUserPresenter(fragment).confirmBlockUser(tweeter, afterBlocked)
            }
        }
        dialog.addMenu(MenuIcon(blockIcon), blockTitleId, onClick = blockClickedListener)

        // spam
        dialog.addMenu(MenuIcon(TPIcons.spam), R.string.menu_spam, onClick = {
            ReportSpamUserUseCase(fragment).confirmReportSpam(tweeter)
        })

        dialog.create().show()
    }
}
