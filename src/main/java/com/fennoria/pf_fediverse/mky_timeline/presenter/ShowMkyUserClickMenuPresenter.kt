/*
 * Builds and shows the popup menu for a clicked Misskey user. show returns early when the user or
 * the fragment's activity is null. Otherwise it creates an icon dialog builder titled with "@" and
 * the screen name with host, and lets addUserClickMenu fill it. It then shows the dialog with the
 * user's avatar and stores it as the fragment's current dialog. Some entries are added only for
 * certain pane types in f.paneInfo.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core_fediverse.getToUserWrap
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.actualUrl
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_fediverse.mky_timeline.MkyTimelineFragment
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.addColorLabelItem
import misskey4j.entity.User

class ShowMkyUserClickMenuPresenter(private val f: MkyTimelineFragment) {

    /**
     * Entries appear in the order they are added: reply, the delegate's user entries, list removal
     * or unblock, browser, color label, then the follow-request actions.
     */
    fun addUserClickMenu(ab: IconAlertDialogBuilder, activity: FragmentActivity, user: User) {
        val delegate = MkyClickMenuDelegate(f, f.misskeyFragmentViewModel)

        // リプライ
        ab.addMenu(MenuIcon(TPIcons.reply), R.string.send_note_mention_button) {
            val intent =
                f.activityProvider.createNoteComposeActivityIntent(activity, f.tabAccountIdWIN)
            // Prefills the compose body with the mention plus a trailing space, so the text typed
            // next is separated from it.
            intent.putExtra("BODY", "@${user.getScreenNameWithHost()} ")
            f.startActivity(intent)
        }

        delegate.addUserMenu(ab, user)

        // The pane-type branches below each compare against a different type, so at most one of
        // them adds entries.
        val paneInfo = f.paneInfo

        // リストからの削除
        if (paneInfo.type == PaneType.MKY_LIST_MEMBER) {
            ab.addMenu(
                MenuIcon(TPIcons.delete),
                R.string.menu_delete_user_from_list,
            ) {
                MkyListMemberPresenter(f, f.misskeyFragmentViewModel).confirmRemoveListMember(user)
            }
        }

        // ブロック解除メニュー
        if (paneInfo.type == PaneType.MKY_BLOCKS) {
            ab.addMenuByAction(MenuActionType.UnblockUserDots) {
                // The callback's user shadows the outer one; it is the user that the unblock
                // confirmation reports back.
                MkyBlockUserPresenter(f).confirmUnblockUser(user) { user ->
                    f.onAfterDestroyBlockUser(user)
                }
            }
        }

        // (ユーザを)ブラウザで表示
        ab.addMenu(MenuIcon(TPIcons.shareWithBrowser), R.string.browser_open_browser_button) {
            // Nothing opens when fennoRiaActivity is null; the URL is resolved using the tab
            // account's instance name.
            f.fennoRiaActivity?.openExternalBrowser(user.actualUrl(f.pagerFragmentViewModel.tabAccountInstanceName))
        }
        // 色を設定メニュー
        ab.addColorLabelItem(
            activity,
            f.fennoRiaActivity?.mainUseCaseProvider,
            f.pagerFragmentViewModel.tabAccountInstanceName,
            user.getToUserWrap(),
        )

        if (paneInfo.type == PaneType.MKY_FOLLOW_REQUESTS) {
            ab.addMenu(MenuIcon(TPIcons.authorizeFollowRequest), R.string.menu_authorize_follow_request
            ) { MkyFollowRequestPresenter(f).authorizeFollowRequest(user) }
            ab.addMenu(MenuIcon(TPIcons.rejectFollowRequest), R.string.menu_reject_follow_request
            ) { MkyFollowRequestPresenter(f).rejectFollowRequest(user) }
        }
    }

    fun show(user: User?) {
        // Without a user or an attached activity, no menu is built.
        user ?: return
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle("@" + user.getScreenNameWithHost())
        addUserClickMenu(builder, activity, user)
        f.setCurrentDialog(FragmentUtil.createDialogAndShowDialogWithUserIcon(
            builder,
            user.avatarUrl,
            f,
        ))
    }
}
