/*
 * Shows a pop-up menu of actions for one hashtag, titled with the tag. Each entry runs its action
 * and then closes the fragment's current dialog. The compose entry is added only in the full
 * edition.
 */
package com.fennoria.pf_tw.timeline.presenter

import com.fennoria.icon_api.MenuIcon
import android.widget.Toast
import com.fennoria.domain.RecentHashtags
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_tw.R
import com.fennoria.pf_legacy_timeline.usecase.ComposeTweetOrTootUseCase
import com.fennoria.pf_core.MuteHashtagUseCase

class ShowHashtagSubActionMenuPresenter(val f: PagerFragmentImpl) {
    fun showHashtagMenu(hashtag: String) {
        // A fragment with no activity gets no menu.
        val activity = f.activity ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setTitle("#$hashtag")
        builder.addMenu(MenuIcon(TPIcons.search), R.string.hashtag_menu_search) {
            ShowHashtagSearchActivityPresenter(f).showHashtagSearchActivity(hashtag)
            f.safeCloseCurrentDialog()
        }
        // Outside the full edition the menu has three entries: search, remember and mute.
        if (f.mainActivityViewModel.editionType.isFull()) {
            builder.addMenu(MenuIcon(TPIcons.tweetByHashtag), R.string.hashtag_menu_tweet) {
                // The draft starts with a space before the tag, so "kotlin" gives " #kotlin".
                ComposeTweetOrTootUseCase(f).composeTweetOrToot(" #$hashtag")
                f.safeCloseCurrentDialog()
            }
        }
        builder.addMenu(MenuIcon(TPIcons.pin), R.string.hashtag_menu_remember) {
            // The recent list gets the bare tag, while the mute call below gets it with "#".
            RecentHashtags.add(hashtag)
            Toast.makeText(activity, R.string.hashtag_remembered, Toast.LENGTH_SHORT).show()
            f.safeCloseCurrentDialog()
        }
        builder.addMenu(MenuIcon(TPIcons.mute), R.string.hashtag_menu_mute) {
            MuteHashtagUseCase(f).confirmHashtagMute("#$hashtag")
            f.safeCloseCurrentDialog()
        }
        builder.create().show()
    }
}
