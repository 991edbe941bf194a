/*
 * Shows an icon menu dialog when a Mastodon tag is long-pressed. One entry opens a hashtag search
 * for the tag; the other opens the toot composer prefilled with the hashtag. Both do nothing if
 * the fragment has no attached activity.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import com.fennoria.icon_api.MenuIcon
import android.content.Intent
import com.fennoria.core_fediverse.listdata.MstTagListData
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_fediverse.R
import mastodon4j.api.entity.Tag

class ShowMstTagLongClickMenuPresenter(
    private val fragment: PagerFragmentImpl,
) {
    private fun doStartTweetTrendKeyword(tag: Tag) {
        val activity = fragment.activity ?: return
        val intent: Intent = fragment.activityProvider.createTootComposeActivityIntent(activity, fragment.tabAccountIdWIN)
        // The body is a space plus the hashtag, so tag "kotlin" gives " #kotlin"; both cursor
        // extras are 0, the start of that body.
        intent.putExtra("BODY", " #${tag.name}")
        intent.putExtra("INIT_CURSOR_START", 0)
        intent.putExtra("INIT_CURSOR_END", 0)
        fragment.startActivity(intent)
    }

    fun showMstTagLongClickMenu(data: MstTagListData) {
        val tag = data.tag
        val activity = fragment.activity ?: return
        val alertDialogBuilder = createIconAlertDialogBuilderFromIconProvider(activity)
        // This entry's label is the tag name itself, while the compose entry uses a string
        // resource.
        alertDialogBuilder.addMenu(MenuIcon(TPIcons.search), tag.name) {
            ShowMstHashtagSearchActivityPresenter(fragment).showHashtagSearchActivity(tag)
        }
        alertDialogBuilder.addMenu(MenuIcon(TPIcons.newTweet), R.string.hashtag_menu_tweet) {
            doStartTweetTrendKeyword(tag)
        }
        alertDialogBuilder.create().show()
    }
}
