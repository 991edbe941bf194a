/*
 * Shows the click menu for a boost notification. The dialog is titled with the boosting account's
 * acct and starts with an item that searches for toots around the status. Items from
 * ShowMstUserClickMenuPresenter for that account follow. The dialog is then created and shown with
 * the account's avatar through FragmentUtil.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_fediverse.mst_notifications.MstNotificationsFragment
import com.fennoria.pf_fediverse.mst_timeline.usecase.SearchAroundTootsPresenter
import com.fennoria.public_resource.R as PublicResourceIds
import com.fennoria.shared_core.util.SSUtil
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Notification
import mastodon4j.api.entity.Status

class ShowMstBoostNotificationClickMenuPresenter(
    private val f: MstNotificationsFragment,
) {
    /**
     * The menu label is passed through SSUtil.replaceToMastodonStyle before use. The start status
     * is resolved only when the item is clicked.
     */
    private fun addSearchAroundNotesMenu(
        builder: IconAlertDialogBuilder,
        status: Status,
        account: Account,
    ) {
        val menuTitle = SSUtil.replaceToMastodonStyle(
            f.requireContext(),
            f.getString(PublicResourceIds.string.menu_search_around_tweets)
        )
        builder.addMenu(MenuIcon(TPIcons.searchAroundTweets), menuTitle) {
            // The search starts from whatever getBoostedStatusOrStatus returns for the
            // notification's status.
            val startStatus = status.getBoostedStatusOrStatus()

            // The search target pairs the notification's account with that start status.
            SearchAroundTootsPresenter(f).startSearch(SearchAroundTootsPresenter.AroundSearchTarget().apply { add(account, startStatus) })
        }
    }

    fun show(notification: Notification) {
        // A notification lacking either a status or an account produces no menu at all.
        val status = notification.status ?: return
        val account = notification.account ?: return

        val activity = f.activity ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setTitle("@" + account.acct)

        // searchAroundNotes
        addSearchAroundNotesMenu(builder, status, account)

        // user menu
        ShowMstUserClickMenuPresenter(
            f,
            f.mastodonFragmentViewModel,
        ).addUserClickMenu(
            builder, activity, account
        )

        // create and show
        FragmentUtil.createDialogAndShowDialogWithUserIcon(builder, account.avatar, f)
    }
}
