/*
 * Shows a small dialog that lists mute targets for a Bluesky post, with the post's author entered
 * by handle. Tapping the entry wraps the handle in ScreenName and passes it to a new
 * MuteUserPresenter for confirmation.
 */
package com.fennoria.pf_bsky.timeline.presenter

import com.fennoria.domain.ScreenName
import com.fennoria.core_bsky.toUserWrap
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_bsky.timeline.BsTimelineFragment
import com.fennoria.pf_core.presenter.MuteUserPresenter

import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

class ShowBsMuteMenuPresenter(private val fragment: BsTimelineFragment) {
    fun showMuteMenu(status: FeedDefsFeedViewPost) {
        val activity = fragment.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle("Mute Target")

        // ユーザ
        status.post.author?.let { author ->
            builder.addMenu(MenuIcon(TPIcons.muteUser), "user:@" + author.handle) {
                // A fresh presenter is built on each tap, bound to the same fragment.
                val muteUserPresenter = MuteUserPresenter(fragment)
                muteUserPresenter.confirmTwitterUserMute(ScreenName(author.handle))
            }
        }

        // If the post has no author, the dialog still opens, with only its title.
        builder.create().show()
    }
}
