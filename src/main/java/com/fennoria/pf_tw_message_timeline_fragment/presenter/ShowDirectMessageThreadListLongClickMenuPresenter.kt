/*
 * Builds the long-press menu for a direct message in the thread list. It resolves the other party
 * from the tab account id in the same way as the other message menus. It returns true without a
 * dialog when the activity or the user is missing, so every later item can rely on a non-null
 * user. It adds reply, user, link, media, hashtag, share, color label, copy and scroll items. The
 * dialog is then stored in currentDialog.
 */
package com.fennoria.pf_tw_message_timeline_fragment.presenter

import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.util.addColorLabelItem
import com.fennoria.pf_tw_message_timeline_fragment.usecase.ReplyMessageUseCase
import com.fennoria.pf_tw_message_timeline_fragment.usecase.ShareMessageUseCase
import com.fennoria.pf_tw_timeline_fragment.TwTimelineFragment
import com.fennoria.pf_tw_timeline_fragment.timeline.presenter.ClickMenuDelegate
import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.SelectCopyContentUseCase
import jp.quasatro.util.MyLog
import twitter4j.DirectMessage

class ShowDirectMessageThreadListLongClickMenuPresenter(private val f: TwTimelineFragment) {
    // DM選択時メニュー
    fun show(dm: DirectMessage): Boolean {

        val isFromSelf = f.tabAccountId.valueAsLong == dm.senderId

        val targetUserId = if (isFromSelf) {
            // 自分 → 相手
            dm.recipientId
        } else {
            // 相手 → 自分
            dm.senderId
        }

        val activity = f.activity ?: return true
        // Both guards return true with no dialog, so a missing user never reaches the items below.
        val user = f.rawDataRepository.loadUser(targetUserId) ?: return true
        MyLog.dd("user[" + user.screenName + "]")

        val builder = createIconAlertDialogBuilderFromIconProvider(activity)

        val dmTitle = if (isFromSelf) {
            f.getString(R.string.message_for, "@" + user.screenName)
        } else {
            f.getString(R.string.message_from, "@" + user.screenName)
        }
        builder.setTitle(dmTitle)

        // 返信
        builder.addMenu(R.string.menu_reply, TPIcons.dm) {
            ReplyMessageUseCase(f).replyMessage(dm, user)
        }

        val presenter = ClickMenuDelegate(f, f.twitterFragmentViewModel)
        // The delegate gets a user that is known to be non-null here, since the lookup guard
        // already passed.
        presenter.addUserItems(builder, user, dm, null)
        presenter.addURLMediaItems(builder, dm)
        presenter.addHashtagItems(builder, dm)

        // 共有
        builder.addMenu(R.string.menu_share_message, TPIcons.shareWithOtherApps) {
            ShareMessageUseCase(f).shareMessage(dm, user)
        }

        // カラーラベル
        builder.addColorLabelItem(
                f.fennoRiaActivity,
                f.fennoRiaActivity?.mainUseCaseProvider,
                user
        )

        // コピー
        builder.addMenu(R.string.menu_copy, TPIcons.copy) {
            SelectCopyContentUseCase(f).selectCopyContent(dm, user)
        }

        // 先頭(上)に戻る
        builder.addMenu(R.string.menu_scroll_to_top, TPIcons.scrollToTop) {
            // リスト上部に戻る
            f.pagerFragmentViewModel.scrollToTop()
        }

        // 最下部に戻る
        builder.addMenu(R.string.menu_scroll_to_bottom, TPIcons.scrollToBottom) {
            // リスト最後に戻る
            f.pagerFragmentViewModel.scrollToBottom()
        }

        val dialog = builder.create()
        dialog.show()

        // Storing the dialog lets the fragment reach it after this method returns, as the tap menu
        // also does.
        f.currentDialog = dialog

        // Returns true only after the dialog has been created, shown and stored.
        return true
    }
}
