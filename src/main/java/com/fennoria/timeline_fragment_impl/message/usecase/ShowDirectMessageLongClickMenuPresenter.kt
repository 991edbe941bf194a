/*
 * Builds and shows the long-press menu for a direct message. show picks the other party (the
 * recipient if the tab account sent the message, otherwise the sender), loads that user, and
 * builds an icon dialog titled "for" or "from" that user. The dialog offers scroll-to-top,
 * scroll-to-bottom and block/mute entries, plus a debug entry labelled with the message id when
 * debug mode is on. Nothing is shown when there is no activity or the user cannot be loaded.
 */
package com.fennoria.timeline_fragment_impl.message.usecase

import com.fennoria.domain.FuncColor
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.presenter.ShowBlockSpamMenuPresenter
import com.fennoria.timeline_fragment_impl.timeline.presenter.ShowTweetDebugMenuPresenter

import f.c.a.a.c.a as Icon

import jp.quasatro.util.TkConfig

import twitter4j.DirectMessage

class ShowDirectMessageLongClickMenuPresenter(
    val mFragment: TimelineFragment
) {
    /**
     * Returns true in every case, including when no dialog appears.
     */
    fun show(dm: DirectMessage): Boolean {
        val activity = mFragment.activity
        if (activity != null) {
            val isSentByMe = mFragment.tabAccountUserId.value == dm.senderId
            val receiverUserId = if (isSentByMe) {
                // 送信者が自分 → 受信者に返信
                dm.recipientId
            } else {
                // 受信者が自分 → 送信者に返信
                dm.senderId
            }

            // 返信先ユーザオブジェクトを取得
            val twitter = mFragment.rawDataRepository
            // The user is loaded before any dialog is built; a null result skips the menu without
            // any message.
            val user = twitter.loadUser(receiverUserId)
            if (user != null) {
                // メニュー選択ダイアログ表示
                val builder = mFragment.iconProvider.createIconAlertDialogBuilder(activity)
                val title: String
                title = if (isSentByMe) {
                    mFragment.getString(R.string.message_for, "@" + user.screenName)
                } else {
                    mFragment.getString(R.string.message_from, "@" + user.screenName)
                }
                builder.setTitle(title)

                // メニューの登録
                builder.addMenu(R.string.menu_scroll_to_top, Icon.UP, FuncColor.view) {
                    // 最上部へ
                    mFragment.onClickToolbarScrollToTopButton()
                }
                builder.addMenu(R.string.menu_scroll_to_bottom, Icon.DOWN, FuncColor.view) {
                    // 最下部へ
                    mFragment.onClickToolbarScrollToBottomButton()
                }

                // ブロック/ミュート
                builder.addMenu(R.string.menu_misc_block_mute, Icon.BLOCK, FuncColor.twitterActionDelete) {
                    // The block/mute menu targets the loaded other party, never the tab's own
                    // account.
                    ShowBlockSpamMenuPresenter(mFragment).showUserBlockSpamMenu(user)
                }

                if (TkConfig.debugMode.value) {
                    // The label joins the debug string and the message id with a colon, so the id
                    // is visible in the menu itself.
                    builder.addMenu(mFragment.getString(R.string.menu_debug) + ":" + dm.id, Icon.INFO, FuncColor.twiccaDebug, onClick = {
                        ShowTweetDebugMenuPresenter(mFragment).showDebugMenuForDM(dm)
                    })
                }

                builder.create().show()
            }
        }
        return true
    }
}
