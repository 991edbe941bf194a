/*
 * Builds an icon dialog titled with the tag as "#name" that offers four actions: search, compose a
 * post containing the hashtag, remember it in RecentHashtags and mute it. Each action does its
 * work first and then closes the current dialog through the fragment. Nothing is shown when the
 * fragment has no activity.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import android.widget.Toast

import com.fennoria.domain.RecentHashtags
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.usecase.ComposeTweetOrTootUseCase
import com.fennoria.pf_timeline_fragment_impl.usecase.MuteHashtagUseCase

import mastodon4j.api.entity.Tag

class ShowMstHashtagSubActionMenuPresenter(val f: PagerFragmentImpl) {
    fun showHashtagMenu(tag: Tag) {
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        val hashtag = "#${tag.name}"
        builder.setTitle(hashtag)

        // 検索
        builder.addMenu(
            R.string.hashtag_menu_search,
            TPIcons.search,
        ) {
            ShowMstHashtagSearchActivityPresenter(f).showHashtagSearchActivity(tag)
            // The dialog is closed only after the search launch returns.
            f.safeCloseCurrentDialog()
        }

        // 投稿
        builder.addMenu(
            R.string.toot_button,
            TPIcons.tweetByHashtag,
        ) {
            // A space is put before the hashtag, so tag "kotlin" composes with the text "
            // #kotlin".
            ComposeTweetOrTootUseCase(f).composeTweetOrToot(" $hashtag")
            f.safeCloseCurrentDialog()
        }

        // 記憶
        builder.addMenu(
            R.string.hashtag_menu_remember,
            TPIcons.pin,
        ) {
            // Remember stores the bare name without '#', the same form the search presenter
            // records.
            RecentHashtags.add(tag.name)
            Toast.makeText(activity, R.string.hashtag_remembered, Toast.LENGTH_SHORT).show()
            f.safeCloseCurrentDialog()
        }

        // ミュート
        builder.addMenu(
            R.string.hashtag_menu_mute,
            TPIcons.mute,
        ) {
            // Mute gets the '#'-prefixed form, unlike remember.
            MuteHashtagUseCase(f).confirmHashtagMute(hashtag)
            f.safeCloseCurrentDialog()
        }
        builder.create().show()
    }
}
