/*
 * Builds and shows a long-press context menu for a timeline tweet, with entries for scrolling,
 * multi-select, muting, blocking or unblocking the author, opening the posting app's link, and a
 * debug entry. Each entry's action is handed to another presenter or to the hosting fragment's
 * view model, so this class only assembles the dialog.
 */
package com.fennoria.pf_tw.timeline.presenter

import com.fennoria.icon_api.MenuIcon
import com.fennoria.core.AppCache
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_tw.R
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.shared_core.util.Twitter4JUtil

import jp.quasatro.util.toCommaSeparatedString
import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkConfig

internal class ShowTweetLongClickMenuPresenter(private val f: TwTimelineFragment) {
    /**
     * Returns true on every path, even when no dialog appears. data goes to multi-select and
     * debug, while status drives muting and the source lookup.
     */
    fun show(
        data: twitter4j.Status,
        status: twitter4j.Status,
        user: twitter4j.User?,
    ): Boolean {
        val userName = if (user == null) "" else user.screenName
        // Without an activity there is no context for the dialog, so it returns without showing
        // anything.
        val context = f.activity ?: return true // maybe fragment is detached
        createIconAlertDialogBuilderFromIconProvider(context).apply {
            if (user != null) {
                setTitle("@$userName")
            }
            addMenu(MenuIcon(TPIcons.scrollToTop), R.string.menu_scroll_to_top) {
                f.pagerFragmentViewModel.scrollToTop()
            }
            addMenu(MenuIcon(TPIcons.scrollToBottom), R.string.menu_scroll_to_bottom) {
                f.pagerFragmentViewModel.scrollToBottom()
            }
            addMenu(MenuIcon(TPIcons.selectMultipleTweets), R.string.menu_choose_tweets) {
                ShowMultiSelectActivityPresenter(f).showMultiSelectActivity(data)
            }
            addMenu(MenuIcon(TPIcons.mute), R.string.menu_mute) {
                ShowMuteMenuPresenter(f).showMuteMenu(status)
            }
            if (user != null) {
                val accountId = f.tabAccountId
                val twBlocksUserIdsRepository = AppCache.getTwBlocksUserIdsRepository(accountId)
                // Block state is read once, while the menu is built, from the cached repository
                // for the tab's account, so a change made after the menu opens is not reflected in
                // the label.
                val isBlocking = twBlocksUserIdsRepository.isBlocking(user.id)
                if (isBlocking) {
                    addMenu(MenuIcon(TPIcons.block), R.string.menu_delete_from_block_list) {
                        TwBlockUserPresenter(f).confirmUnblockUser(user) {
                            f.onAfterDestroyBlockUser(it)
                        }
                    }
                } else {
                    addMenu(MenuIcon(TPIcons.block), R.string.menu_block_dots) {
                        TwBlockUserPresenter(f).confirmBlockUser(user) {
                            f.onAfterBlockUser(it)
                        }
                    }
                }
            }

            // The non-greedy group takes the first quoted href value, so `<a href="A">B</a>`
            // yields A. With no match the null default is returned and no app entry is added.
            val innerHtmlHref = "href=\"(.*?)\""
            val sourceUrl = StringUtil.extractMatchString(innerHtmlHref, status.source, null)
            if (sourceUrl != null) {
                val sourceName = Twitter4JUtil.getSourceName(status.source)
                addMenu(MenuIcon(TPIcons.app), sourceName) {
                    // If fennoRiaActivity is null when the entry is tapped, nothing opens.
                    f.fennoRiaActivity?.openExternalBrowser(sourceUrl)
                }
            }

            if (TkConfig.debugMode) {
                // The label joins the debug text and the tweet id with a colon.
                addMenu(
                        MenuIcon(TPIcons.debugInfo),
                        f.getString(R.string.menu_debug) + ":" + data.id.toCommaSeparatedString) {
                    ShowTweetDebugMenuPresenter(f).showDebugMenu(data)
                }
            }
        }.create().show()

        return true
    }
}
