/*
 * Builds and shows the long-press menu for a status. The menu offers scrolling to the top or
 * bottom, choosing tweets, mute, block/mute when a user is given, the client source link, and a
 * debug entry in debug mode. Each item's action hands off to another presenter or a fragment
 * method. Multi-select and debug receive data, while mute and the source link use status.
 */
package com.fennoria.timeline_fragment.timeline.presenter

import c.b.a.a.a.a_2
import c.b.a.a.a.c_2

import com.fennoria.core.util.TPCoreUtil
import com.fennoria.domain.FuncColor
import com.fennoria.timeline_fragment.R
import com.fennoria.timeline_fragment.timeline.TimelineFragment

import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkConfig

import twitter4j.Status
import twitter4j.User

@Suppress("LongMethod")
class ShowStatusLongClickMenuPresenter(
    val f: TimelineFragment,
) {
    /**
     * The only return is true, so callers always see the event as handled, even when nothing was
     * shown.
     */
    fun show(
        data: Status,
        status: Status,
        user: User?,
    ): Boolean {
        // This is empty when user is null, but it is only used in the title, which is set only for
        // a non-null user.
        val screenName = if (user == null) "" else user.screenName

        // With no activity nothing is built or shown.
        f.activity?.let { activity ->
            val dialog = f.iconProvider.createIconAlertDialogBuilder(activity).apply {
                if (user != null) {
                    setTitle("@$screenName")
                }

                addMenu(R.string.menu_scroll_to_top, a_2.UP, FuncColor.view) {
                    f.onClickToolbarScrollToTopButton()
                }
                addMenu(R.string.menu_scroll_to_bottom, a_2.DOWN, FuncColor.view) {
                    f.onClickToolbarScrollToBottomButton()
                }

                // マルチ選択
                addMenu(R.string.menu_choose_tweets, c_2.TAGS, FuncColor.twitterAction) {
                    ShowMultiSelectActivityPresenter(f).showMultiSelectActivity(data)
                }

                // ミュート
                addMenu(R.string.menu_mute, a_2.MUTE, FuncColor.twitterActionDelete) {
                    ShowMuteMenuPresenter(f).showMuteMenu(status)
                }

                // ブロック・ミュート
                if (user != null) {
                    // This item is added only for a non-null user, since the block menu needs a
                    // User.
                    addMenu(R.string.menu_misc_block_mute, a_2.BLOCK, FuncColor.twitterActionDelete) {
                        ShowBlockSpamMenuPresenter(f).showUserBlockSpamMenu(user)
                    }
                }

                // クライアント(source)のリンクをブラウザで開く
                val sourceString = StringUtil.extractMatchString("href=\"(.*?)\"", status.source, null)
                // For a source like <a href="X">Name</a>, the capture is X. Without an href the
                // entry is left out.
                if (sourceString != null) {
                    addMenu(TPCoreUtil.getSourceName(status.source), a_2.COG, FuncColor.share) {
                        f.fennoRiaActivity?.openExternalBrowser(sourceString)
                    }
                }

                // デバッグ: デバッグメニュー表示
                if (TkConfig.debugMode) {
                    // The label joins the debug string and data.id, for example "<debug>:123" for
                    // id 123.
                    addMenu(f.getString(R.string.menu_debug) + ":" + data.id, a_2.INFO, FuncColor.twiccaDebug) {
                        ShowTweetDebugMenuPresenter(f).showDebugMenu(data)
                    }
                }
            }.create()

            // The dialog is shown only after every item has been added.
            dialog.show()
        }

        return true
    }
}
