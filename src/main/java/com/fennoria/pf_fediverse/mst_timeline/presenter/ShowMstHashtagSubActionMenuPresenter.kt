/*
 * Builds and shows an icon menu dialog for one hashtag with search, compose, remember and mute
 * items. A follow item is added only when the compatibility checker, built from the instance info
 * cached for the tab's instance, reports hashtag following as available. Each item starts its
 * action and then closes the fragment's current dialog.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import android.widget.Toast
import com.fennoria.core.repository.RecentHashtagsRepository
import com.fennoria.core_fediverse.MstInstanceCompatChecker
import com.fennoria.core_fediverse.loadMstInstanceInfoFromFileOrNull
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.MuteHashtagUseCase
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_legacy_timeline.usecase.ComposeTweetOrTootUseCase
import com.fennoria.public_resource.R
import kotlinx.coroutines.runBlocking
import mastodon4j.api.entity.Tag

/**
 * MSTのハッシュタグ用サブアクションメニュー
 *
 * * ハッシュタグ検索
 * * ハッシュタグで投稿
 * * ハッシュタグをフォロー（対応インスタンスのみ）
 * * ハッシュタグを記憶
 * * ハッシュタグをミュート
 *
 */
class ShowMstHashtagSubActionMenuPresenter(
        private val f: PagerFragmentImpl
) {
    private val logger = f.logger

    fun showHashtagMenu(tag: Tag) {
        // Without an attached activity, no dialog is built.
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        val name = tag.name
        builder.setTitle("#$name")
        builder.addMenu(MenuIcon(TPIcons.search), R.string.hashtag_menu_search) {
            ShowMstHashtagSearchActivityPresenter(f).showHashtagSearchActivity(tag)
            f.safeCloseCurrentDialog()
        }
        builder.addMenu(MenuIcon(TPIcons.tweetByHashtag), R.string.toot_button) {
            // The draft text starts with a space before the hashtag.
            ComposeTweetOrTootUseCase(f).composeTweetOrToot(" #$name")
            f.safeCloseCurrentDialog()
        }
        // Reads the instance info file synchronously on the calling thread before the dialog is
        // shown; the result may be null and is passed to the checker as is.
        val instance = runBlocking {
            val instanceName = f.tabAccountIdWIN.instanceName
            loadMstInstanceInfoFromFileOrNull(instanceName, logger)
        }
        val compatChecker = MstInstanceCompatChecker(logger, instance)
        if (compatChecker.isFollowingHashtagAvailable()) {
            builder.addMenu(MenuIcon(TPIcons.following), R.string.follow) {
                MstFollowHashtagPresenter(f).followHashtag(tag)
                f.safeCloseCurrentDialog()
            }
        }
        builder.addMenu(
            MenuIcon(TPIcons.pin),
            R.string.hashtag_menu_remember
        ) {
            // Stores the bare name, the same form the search presenter records, then confirms with
            // a short toast.
            RecentHashtagsRepository(logger).add(name)
            Toast.makeText(activity, R.string.hashtag_remembered, Toast.LENGTH_SHORT).show()
            f.safeCloseCurrentDialog()
        }
        builder.addMenu(MenuIcon(TPIcons.mute), R.string.hashtag_menu_mute) {
            // The mute confirmation receives the name with the '#' prefix, unlike the remember
            // item.
            MuteHashtagUseCase(f).confirmHashtagMute("#$name")
            f.safeCloseCurrentDialog()
        }
        builder.create().show()
    }
}
