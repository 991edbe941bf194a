/*
 * Shows the click menu for a Misskey renote notification, titled with the notification user's
 * handle. It holds a search-around-notes entry followed by the user menu entries added by
 * ShowMkyUserClickMenuPresenter. The dialog is shown with the user's avatar and stored as the
 * fragment's current dialog.
 */
package com.fennoria.pf_fediverse.mky_notifications

import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_fediverse.mky_timeline.MkyTimelineFragment
import com.fennoria.pf_fediverse.mky_timeline.presenter.SearchAroundNotesPresenter
import com.fennoria.pf_fediverse.mky_timeline.presenter.ShowMkyUserClickMenuPresenter
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.SSUtil
import misskey4j.entity.Note
import misskey4j.entity.Notification
import misskey4j.entity.User

class ShowMkyRenoteNotificationClickMenuPresenter(private val f: MkyTimelineFragment) {
    /**
     * The entry's title is the string resource passed through SSUtil.replaceToMisskeyStyle, and
     * tapping it starts SearchAroundNotesPresenter for this user and note.
     */
    private fun IconAlertDialogBuilder.addSearchAroundNotesMenu(
        note: Note,
        user: User
    ) {
        val context = f.requireContext()
        val title = SSUtil.replaceToMisskeyStyle(
            context,
            f.getString(R.string.menu_search_around_tweets)
        )
        addMenu(MenuIcon(TPIcons.searchAroundTweets), title) {
            SearchAroundNotesPresenter(f).startSearch(user, note)
        }
    }

    fun show(notification: Notification) {
        // Nothing is shown if the notification lacks a note or a user, or if the fragment has no
        // activity.
        val note = notification.note ?: return
        val user = notification.user ?: return
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle("@" + user.getScreenNameWithHost())
        builder.addSearchAroundNotesMenu(note, user)
        ShowMkyUserClickMenuPresenter(f).addUserClickMenu(builder, activity, user)

        val dialog = FragmentUtil.createDialogAndShowDialogWithUserIcon(
            builder,
            user.avatarUrl,
            f
        )
        f.setCurrentDialog(dialog)
    }
}
