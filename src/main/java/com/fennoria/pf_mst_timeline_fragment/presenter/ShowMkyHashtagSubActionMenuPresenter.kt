/*
 * Shows a menu dialog for one hashtag, titled "#tag", with four actions: search, compose a post
 * with the tag, remember it, and mute it. Nothing is shown if the fragment has no activity. Each
 * action does its work and then calls safeCloseCurrentDialog.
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

class ShowMkyHashtagSubActionMenuPresenter(private val f: PagerFragmentImpl) {
    fun showHashtagMenu(tag: String) {
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle("#$tag")

        builder.addMenu(R.string.hashtag_menu_search, TPIcons.search) {
            // 全TLからハッシュタグで検索
            ShowMkyHashtagSearchActivityPresenter(f).showHashtagSearchActivity(tag, null)
            f.safeCloseCurrentDialog()
        }
        builder.addMenu(R.string.mastodon_replace_keyword_note, TPIcons.tweetByHashtag) {
            // ハッシュタグつきでトゥート作成
            ComposeTweetOrTootUseCase(f).composeTweetOrToot(" #$tag")
            f.safeCloseCurrentDialog()
        }
        builder.addMenu(R.string.hashtag_menu_remember, TPIcons.pin) {
            // ハッシュタグを記憶
            RecentHashtags.add(tag)
            Toast.makeText(activity, R.string.hashtag_remembered, Toast.LENGTH_SHORT).show()
            f.safeCloseCurrentDialog()
        }
        builder.addMenu(R.string.hashtag_menu_mute, TPIcons.mute) {
            // ハッシュタグをミュート
            MuteHashtagUseCase(f).confirmHashtagMute("#$tag")
            f.safeCloseCurrentDialog()
        }

        builder.create().show()
    }
}
