/*
 * Builds and shows a menu dialog for one hashtag, titled "#tag", with four items: search, compose,
 * remember and mute. Each item does its work and then calls safeCloseCurrentDialog. Some targets
 * receive the bare tag while others receive it with "#", depending on what each call expects.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import android.widget.Toast
import com.fennoria.core.repository.RecentHashtagsRepository
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.MuteHashtagUseCase
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_legacy_timeline.usecase.ComposeTweetOrTootUseCase
import com.fennoria.public_resource.R as PublicResourceIds

class ShowMkyHashtagSubActionMenuPresenter(
    private val f: PagerFragmentImpl,
) {
    private val logger = f.logger

    fun showHashtagMenu(
        tag: String,
    ) {
        // When the fragment has no activity, no dialog is built.
        val activity = f.activity ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setTitle("#$tag")

        // ハッシュタグ検索
        builder.addMenu(
            icon = MenuIcon(TPIcons.search),
            resId = PublicResourceIds.string.hashtag_menu_search,
        ) {
            // A null timeline selection is passed to the search. The search presenter also adds
            // the tag to the recent list.
            ShowMkyHashtagSearchActivityPresenter(f).showHashtagSearchActivity(tag, searchTimelineSelect = null)
            f.safeCloseCurrentDialog()
        }

        // つぶやく
        builder.addMenu(
            icon = MenuIcon(TPIcons.tweetByHashtag),
            resId = PublicResourceIds.string.mastodon_replace_keyword_note,
        ) {
            // The compose text starts with a space before "#tag".
            ComposeTweetOrTootUseCase(f).composeTweetOrToot(" #$tag")
            f.safeCloseCurrentDialog()
        }

        // (1) 最近使用したハッシュタグ一覧に加える
        builder.addMenu(
            icon = MenuIcon(TPIcons.pin),
            resId = PublicResourceIds.string.hashtag_menu_remember,
        ) {
            // Stores the bare tag, the same form the search path records, then confirms with a
            // short toast.
            RecentHashtagsRepository(logger).add(tag)
            Toast.makeText(activity, PublicResourceIds.string.hashtag_remembered, Toast.LENGTH_SHORT).show()
            f.safeCloseCurrentDialog()
        }

        // (2) ミュート登録する
        builder.addMenu(
            icon = MenuIcon(TPIcons.mute),
            resId = PublicResourceIds.string.hashtag_menu_mute,
        ) {
            // Mute receives the tag with its "#" prefix, unlike the recent hashtags repository.
            MuteHashtagUseCase(f).confirmHashtagMute("#$tag")
            f.safeCloseCurrentDialog()
        }


        val dialog = builder.create()
        dialog.show()
    }
}
