/*
 * Shows an icon menu for a Bluesky hashtag with these items: search the tag, optionally search it
 * limited to one author, compose a post that contains the tag, and mute the tag. The dialog is
 * built item by item and shown at the end. Each item's action does its work and then calls
 * safeCloseCurrentDialog.
 */
package com.fennoria.pf_bsky.timeline.presenter

import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core_bsky.presenter.LaunchBsMainActivityPresenter
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.MuteHashtagUseCase
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.public_resource.R
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic

class ShowBsHashtagSubMenuPresenter(private val f: PagerFragmentImpl) {

    fun show(tag: String, basic: ActorDefsProfileViewBasic? = null) {
        // Without an attached activity, no menu is built.
        val activity = f.activity ?: return

        val builder = createIconAlertDialogBuilderFromIconProvider(activity)

        // ハッシュタグ検索
        builder.addMenu(MenuIcon(TPIcons.search), "#$tag") {
            // The query keeps the leading '#', so the search targets the hashtag rather than the
            // bare word.
            LaunchBsMainActivityPresenter(
                f.fennoRiaActivity!!,
                f.tabAccountIdWIN,
            )
                .showSearch("#$tag", null)
            f.safeCloseCurrentDialog()
        }

        // ユーザが渡された場合
        if (basic != null) {
            // This item exists only when an author is passed. Its query adds the from: operator
            // with that author's handle, e.g. "#cats from:alice.bsky.social".
            builder.addMenu(MenuIcon(TPIcons.user), "#$tag (User Only)") {
                LaunchBsMainActivityPresenter(
                    f.fennoRiaActivity!!,
                    f.tabAccountIdWIN,
                )
                    .showSearch("#$tag from:${basic.handle}", null)
                f.safeCloseCurrentDialog()
            }
        }

        // このハッシュタグ付きの投稿をする
        builder.addMenu(MenuIcon(TPIcons.tweetByHashtag), R.string.mastodon_replace_keyword_post) {
            // ツイート作成画面
            val text = " #$tag"
            // The body is " #tag" with a leading space. Both cursor extras are 0, which is the
            // offset before that space.
            val intent = f.activityProvider.createBlueskyPostComposeActivityIntent(
                f.requireContext(),
                f.tabAccountIdWIN,
            )
            intent.putExtra("BODY", text)
            intent.putExtra("INIT_CURSOR_START", 0)
            intent.putExtra("INIT_CURSOR_END", 0)
            f.startActivity(intent)

            f.safeCloseCurrentDialog()
        }

        builder.addMenuByAction(MenuActionType.Mute) {
            // The mute use case receives the tag with its '#'. The menu closes as soon as
            // confirmHashtagMute returns.
            MuteHashtagUseCase(f).confirmHashtagMute("#$tag")
            f.safeCloseCurrentDialog()
        }

        builder.show()
    }
}
