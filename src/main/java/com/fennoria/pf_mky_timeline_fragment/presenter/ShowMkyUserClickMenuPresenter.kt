/*
 * Builds and shows a long-press menu for a Misskey user in the timeline fragment, titled with the
 * user's screen name and host. The items depend on the pane type: list-member panes get a remove
 * item and follow-request panes get authorize and reject items. Each item hands its work to a
 * presenter, a delegate or the hosting activity. The finished dialog is registered on the fragment
 * as its current dialog.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import com.fennoria.domain.PaneType
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.actualUrl
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mky_timeline_fragment.MkyTimelineFragment
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.util.addColorLabelItem
import misskey4j.entity.User

class ShowMkyUserClickMenuPresenter(private val f: MkyTimelineFragment) {
    /**
     * The method silently does nothing when there is no user or when the fragment has no activity,
     * so callers need no null checks.
     */
    fun show(user: User?) {
        if (user == null) return
        val activity = f.activity ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setTitle("@" + user.getScreenNameWithHost())
        val misskeyDelegate = MkyClickMenuDelegate(f, f.misskeyFragmentViewModel)
        builder.addMenu(R.string.send_note_mention_button, TPIcons.reply) {
            val intent = f.activityProvider.createNoteComposeActivityIntent(activity, f.tabAccountIdWIN)
            // The trailing space after the mention leaves the compose body ready for typing right
            // after the handle.
            intent.putExtra("BODY", "@" + user.getScreenNameWithHost() + " ")
            f.startActivity(intent)
        }
        // Items added by the delegate appear between the mention item and the pane-specific or
        // browser items, because items are listed in the order they are added.
        misskeyDelegate.addUserMenu(builder, user)

        val paneInfo = f.paneInfo
        // The remove-from-list item is offered only in list-member panes, where the timeline shows
        // the members of a list.
        if (paneInfo.type == PaneType.MKY_LIST_MEMBER) {
            builder.addMenu(R.string.menu_delete_user_from_list, TPIcons.delete) {
                val presenter = MkyListMemberPresenter(f, f.misskeyFragmentViewModel)
                presenter.confirmRemoveListMember(user)
            }
        }
        builder.addMenu(R.string.browser_open_browser_button, TPIcons.shareWithBrowser) {
            f.fennoRiaActivity?.openExternalBrowser(user.actualUrl(f.pagerFragmentViewModel.tabAccountInstanceName))
        }
        builder.addColorLabelItem(activity, f.fennoRiaActivity?.mainUseCaseProvider, f.pagerFragmentViewModel.tabAccountInstanceName, user)
        // Authorize and reject are added last, and only in follow-request panes, so they sit at
        // the bottom of the menu.
        if (paneInfo.type == PaneType.MKY_FOLLOW_REQUESTS) {
            builder.addMenu(R.string.menu_authorize_follow_request, TPIcons.authorizeFollowRequest) {
                val presenter = MkyFollowRequestPresenter(f)
                presenter.authorizeFollowRequest(user)
            }
            builder.addMenu(R.string.menu_reject_follow_request, TPIcons.rejectFollowRequest) {
                val presenter = MkyFollowRequestPresenter(f)
                presenter.rejectFollowRequest(user)
            }
        }
        val dialog = builder.create()
        dialog.show()
        // Registering the dialog lets the fragment close or track it later through its
        // current-dialog handling.
        f.setCurrentDialog(dialog)
    }
}
