/*
 * Builds and shows the action menu for a Misskey user. showUserSubMenu first loads the follow
 * relation inside the fragment's coroutine scope, then hands it to showUserSubMenuIn, which
 * assembles the icon dialog. Which items appear depends on the relation, on whether the user
 * object is present, and on how many Misskey/Mastodon accounts exist. Each actionable item starts
 * the next presenter and then closes the current dialog.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import android.text.SpannableStringBuilder
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.domain.FediverseRelation
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.instanceName
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.presenter.MuteUserPresenter
import com.fennoria.pf_fediverse.mky_timeline.MisskeyFragmentViewModel
import com.fennoria.pf_fediverse.mky_timeline.ScreenNameMkyUserWIN
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowFediverseServerInfoPresenter
import com.fennoria.pf_fediverse.mst_timeline.usecase.MkyRelationshipLoader
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.appendWith

class ShowMkyUserSubMenuPresenter(
    internal val f: PagerFragmentImpl,
    private val misskeyFragmentViewModel: MisskeyFragmentViewModel,
) {
    internal fun showUserSubMenuIn(win: ScreenNameMkyUserWIN, relation: FediverseRelation?) {
        // If the fragment has no activity (it is detached), the method returns without showing
        // anything.
        val activity = f.activity ?: return

        val alertDialogBuilder = createIconAlertDialogBuilderFromIconProvider(activity)
        alertDialogBuilder.setTitle("@" + win.screenNameWIN)

        val user = win.user

        // メニュー - バッジ (badge role)
        user?.badgeRoles?.sortedByDescending { it.displayOrder }?.forEach { badgeRole ->
            val title = SpannableStringBuilder().appendWith(badgeRole.name)
                .relativeSize(0.9f)
            // Badge roles come first, highest displayOrder at the top: orders 3, 1, 5 are listed
            // as 5, 3, 1. Their click action is empty, so these rows only act as labels.
            val item = alertDialogBuilder.addMenu(MenuIcon(TPIcons.addFavorite), title.spannable) {
                // nothing to do
            }
            badgeRole.iconUrl?.let { url ->
                item.setLeftIconUrl(url)
                // When a role has no iconUrl, the row keeps the default favorite icon.
                item.setLeftIconRounded(TPConfig.useRoundedThumbnail.value)
            }
        }

        // メニュー - フォロー管理
        if (f.accountRepository.getAccountCount(ServiceType.Misskey, ServiceType.Mastodon) >= 2) {
            // Only added when at least two Misskey or Mastodon accounts are registered in total,
            // so there is another account to manage.
            alertDialogBuilder.addMenu(MenuIcon(TPIcons.accountMutualFollow), R.string.follow_management) {
                FragmentUtil.showAccountRelationManagerDialog(f, win.screenNameWIN)
                // The next dialog is started before this menu is closed, in every item below as
                // well.
                f.safeCloseCurrentDialog()
            }
        }

        // メニュー - フォロー
        if (user != null && relation != null && !relation.isFollowing) {
            // Follow and unfollow exclude each other through isFollowing. Both are hidden when the
            // user or the relation is null, as for the own account.
            alertDialogBuilder.addMenu(MenuIcon(TPIcons.followOnMastodon), R.string.follow_confirm_title) {
                MkyFollowUnfollowPresenter(f).showFollowOrUnfollowConfirmDialog(true, win.screenNameWIN, user.id, false, null)
                f.safeCloseCurrentDialog()
            }
        }

        // メニュー - プロフィール
        alertDialogBuilder.addMenu(MenuIcon(TPIcons.profile), R.string.menu_user_show_timeline) {
            // Opened without replies (withReplies = false).
            ShowMkyUserTimelinePresenter(f).showUserTimeline(win, false)
            f.safeCloseCurrentDialog()
        }

        // メニュー - インスタンス情報
        alertDialogBuilder.addMenu(MenuIcon(TPIcons.instanceInfo), R.string.menu_server_info) {
            // Falls back to the tab account's instance when the user object is absent.
            val instanceName = user?.instanceName ?: f.pagerFragmentViewModel.tabAccountInstanceName
            ShowFediverseServerInfoPresenter(f, instanceName.rawValue).showServerInfo()
            f.safeCloseCurrentDialog()
        }

        // メニュー - リストへ追加
        if (win.user != null) {
            alertDialogBuilder.addMenu(MenuIcon(TPIcons.addToList), R.string.menu_add_list) {
                MkyListMemberPresenter(f, misskeyFragmentViewModel).addListMember(win.user)
                f.safeCloseCurrentDialog()
            }
        }

        // メニュー - フォロー解除
        if (user != null && relation != null && relation.isFollowing) {
            alertDialogBuilder.addMenu(MenuIcon(TPIcons.unfollowOnMastodon), R.string.unfollow_confirm_title) {
                MkyFollowUnfollowPresenter(f).showFollowOrUnfollowConfirmDialog(false, win.screenNameWIN, user.id, false, null)
                f.safeCloseCurrentDialog()
            }
        }

        // メニュー - ユーザをミュート(&報告)ダイアログ
        alertDialogBuilder.addMenuByAction(MenuActionType.MuteUser) {
            // Misskeyユーザーをミュート (&報告)  ダイアログ
            MuteUserPresenter(f).confirmMastodonOrMisskeyUserMute(win.screenNameWIN)
            f.safeCloseCurrentDialog()
        }

        // ダイアログ表示
        if (user == null) {
            // Without a user object there is no avatar URL, so the dialog is shown plainly rather
            // than with the user icon.
            alertDialogBuilder.show()
        } else {
            FragmentUtil.createDialogAndShowDialogWithUserIcon(
                alertDialogBuilder, user.avatarUrl, f
            )
        }
    }

    fun showUserSubMenu(snu: ScreenNameMkyUserWIN) {
        // The relation is loaded asynchronously, so the menu appears only after loading finishes.
        f.coroutineTarget.launch {
            // フォロー状態取得
            val relation = if (f.tabAccountIdWIN.accountId.rawValue == snu.userId) {
                // 自分自身の場合は取得しない
                null
            } else {
                // When the user's id equals the tab account's id, this load is skipped. The
                // relation stays null, which hides the follow and unfollow items.
                MkyRelationshipLoader(f)
                    .loadRelationshipAsync(
                        snu.screenNameWIN.toAcct,
                        snu.userId,
                    )
            }

            // サブメニュー表示
            showUserSubMenuIn(snu, relation)
        }
    }
}
