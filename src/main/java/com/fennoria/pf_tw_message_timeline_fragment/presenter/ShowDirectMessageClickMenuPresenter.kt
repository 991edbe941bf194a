/*
 * Builds and shows the tap menu for one direct message in a timeline fragment. It first finds the
 * other party: the recipient when the tab's own account sent the message, otherwise the sender. It
 * then loads that user from the fragment's repository. Title, reply, share and color label items
 * need that user and are skipped when it is missing. User, link, media, hashtag, delete and copy
 * items are added either way. Nothing is shown while the fragment has no activity, and the shown
 * dialog is kept in the fragment's currentDialog.
 */
package com.fennoria.pf_tw_message_timeline_fragment.presenter

import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.util.addColorLabelItem
import com.fennoria.pf_tw_message_timeline_fragment.usecase.MessageDeleteUseCase
import com.fennoria.pf_tw_message_timeline_fragment.usecase.ReplyMessageUseCase
import com.fennoria.pf_tw_message_timeline_fragment.usecase.ShareMessageUseCase
import com.fennoria.pf_tw_timeline_fragment.TwTimelineFragment
import com.fennoria.pf_tw_timeline_fragment.timeline.presenter.ClickMenuDelegate
import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.SelectCopyContentUseCase
import jp.quasatro.util.MyLog
import twitter4j.DirectMessage

class ShowDirectMessageClickMenuPresenter(private val mFragment: TwTimelineFragment) {
    fun show(dm: DirectMessage) {
        // The sender id is compared with the tab account id; for example, tab account 100 and
        // senderId 100 mean the menu targets recipientId instead.
        val isFromSelf = mFragment.tabAccountId.valueAsLong == dm.senderId
        val targetUserId = if (isFromSelf) dm.recipientId else dm.senderId
        val user = mFragment.rawDataRepository.loadUser(targetUserId)
        // A missing user only logs a warning and does not stop the menu; null is passed on to the
        // delegate and the copy use case.
        if (user == null) {
            MyLog.ww("user is null")
        }

        // A detached fragment yields no activity, so the whole menu is skipped silently.
        mFragment.activity?.let { activity ->
            val builder = createIconAlertDialogBuilderFromIconProvider(activity)
            if (user != null) {
                val dmTitle = if (isFromSelf) {
                    mFragment.getString(R.string.message_for, "@" + user.screenName)
                } else {
                    mFragment.getString(R.string.message_from, "@" + user.screenName)
                }
                builder.setTitle(dmTitle)

                // 返信
                if (!isFromSelf) {
                    // Replying is offered only for received messages, never for ones the tab
                    // account sent.
                    builder.addMenu(R.string.menu_reply, TPIcons.dm) {
                        ReplyMessageUseCase(mFragment).replyMessage(dm, user)
                    }
                }
            }
            val presenter = ClickMenuDelegate(mFragment, mFragment.twitterFragmentViewModel)
            // These delegate calls run even when the user is null.
            presenter.addUserItems(builder, user, dm, null)
            presenter.addURLMediaItems(builder, dm)
            presenter.addHashtagItems(builder, dm)

            // 削除
            builder.addMenu(R.string.menu_delete_message, TPIcons.delete) {
                MessageDeleteUseCase(mFragment, dm).showDeleteConfirmDialog()
            }

            // 共有
            if (user != null) {
                builder.addMenu(R.string.menu_share_message, TPIcons.shareWithOtherApps) {
                    ShareMessageUseCase(mFragment).shareMessage(dm, user)
                }
            }

            // カラーラベル
            user?.let {
                builder.addColorLabelItem(
                    mFragment.fennoRiaActivity,
                    mFragment.fennoRiaActivity?.mainUseCaseProvider,
                    user
                )
            }

            // コピー
            builder.addMenu(R.string.menu_copy, TPIcons.copy) {
                SelectCopyContentUseCase(mFragment).selectCopyContent(dm, user)
            }

            val dialog = builder.create()
            dialog.show()

            // The long-press presenter for messages does not record its dialog here, but this one
            // does.
            mFragment.currentDialog = dialog
        }
    }
}
