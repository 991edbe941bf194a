/*
 * Shows a user submenu for a Misskey screen name, after first loading the follow relationship off
 * the UI flow through the fragment's coroutine target. The menu lists the user's badge roles as
 * display-only rows. It then adds follow management, follow or unfollow, the user timeline,
 * add-to-list and mute items, depending on account count, relationship and whether a user object
 * is present. Every action item closes the current dialog after handing off to its presenter.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import android.text.SpannableStringBuilder
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mky_timeline_fragment.MisskeyFragmentViewModel
import com.fennoria.pf_mky_timeline_fragment.ScreenNameMkyUserWIN
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.presenter.MuteUserPresenter
import com.fennoria.pf_timeline_fragment_impl.usecase.MkyRelationshipLoader
import com.fennoria.pf_timeline_fragment_impl.util.FragmentUtil
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.appendWith
import misskey4j.entity.Relation

@Suppress("DEPRECATION")
class ShowMkyUserSubMenuPresenter(
        private val f: PagerFragmentImpl,
        private val misskeyFragmentViewModel: MisskeyFragmentViewModel
) {
    fun showUserSubMenu(snu: ScreenNameMkyUserWIN) {
        f.getCoroutineTarget().launch {
            val userId = snu.userId
            // When the target is the tab's own account, no relationship request is made and the
            // relation stays null, which later hides both the follow and the unfollow items.
            val relation = if (userId == f.tabAccountIdWIN.accountId.value){
                null
            }else {
                MkyRelationshipLoader(f).loadRelationshipAsync(userId)
            }
            // The dialog is built only after the relationship load has finished, so the follow
            // state shown matches the loaded relation.
            showUserSubMenuIn(snu, relation)
        }
    }

    private fun showUserSubMenuIn(win: ScreenNameMkyUserWIN, relation: Relation?) {
        val activity = f.activity ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setTitle("@" + win.screenNameWIN)
        val win_user = win.user
        // Roles are shown by descending displayOrder, so a role with order 3 comes before one with
        // order 1; their click handlers are empty, so the rows only display the role.
        win_user?.badgeRoles?.sortedByDescending { it.displayOrder }?.forEach {
            val spanBuilder = SpannableStringBuilder()
            spanBuilder.appendWith(it.name).relativeSize(0.9f)
            val item = builder.addMenu(spanBuilder, TPIcons.addFavorite.icon) {}
            it.iconUrl?.let { it1 ->
                item.leftIconUrl = it1
                item.leftIconRounded = TPConfig.useRoundedThumbnail.value
            }
        }
        // The follow-management item needs at least two Misskey or Mastodon accounts in total;
        // with one account there is nothing to manage across accounts.
        if (f.accountRepository.getAccountCount(ServiceType.Misskey, ServiceType.Mastodon) >= 2) {
            // 複数アカウント
            builder.addMenu(R.string.follow_management, TPIcons.accountMutualFollow) {
                FragmentUtil.showAccountRelationManagerDialog(f, win.screenNameWIN)
                f.safeCloseCurrentDialog()
            }
        }
        // A null relation, as for the own account or a failed load, makes this false, so the
        // follow item is not offered.
        if (win_user != null && relation?.following == false) {
            // フォロー項目表示
            builder.addMenu(R.string.follow_confirm_title, TPIcons.followOnMastodon) {
                val misskeyFollowUnfollowPresenter = MkyFollowUnfollowPresenter(f)
                // The first argument, true, selects the follow confirmation; the unfollow item
                // passes false.
                misskeyFollowUnfollowPresenter.showFollowOrUnfollowConfirmDialog(true, win.screenNameWIN, win_user.id, false)
                f.safeCloseCurrentDialog()
            }
        }
        builder.addMenu(R.string.menu_user_show_timeline, TPIcons.profile) {
            ShowMkyUserTimelinePresenter(f).showUserTimeline(win, false)
            f.safeCloseCurrentDialog()
        }
        if (win.user != null) {
            builder.addMenu(R.string.menu_add_list, TPIcons.addToList) {
                MkyListMemberPresenter(f, misskeyFragmentViewModel).addListMember(win.user)
                f.safeCloseCurrentDialog()
            }
        }
        // Follow and unfollow exclude each other: only a loaded relation with following set to
        // true reaches this branch.
        if (win_user != null && relation?.following == true) {
            // アンフォロー
            builder.addMenu(R.string.unfollow_confirm_title, TPIcons.unfollowOnMastodon) {
                val misskeyFollowUnfollowPresenter = MkyFollowUnfollowPresenter(f)
                misskeyFollowUnfollowPresenter.showFollowOrUnfollowConfirmDialog(false, win.screenNameWIN,win_user.id, false)
                f.safeCloseCurrentDialog()
            }
        }
        builder.addMenu(R.string.menu_user_mute, TPIcons.mute) {
            val presenter = MuteUserPresenter(f)
            presenter.confirmMastodonOrMisskeyUserMute(win.screenNameWIN)
            f.safeCloseCurrentDialog()
        }
        // Without a user object there is no avatar URL, so the plain builder is shown; otherwise
        // the dialog is shown with the user's icon.
        if (win_user == null) {
            builder.show()
        }else {
            FragmentUtil.createDialogAndShowDialogWithUserIcon(builder, win_user.avatarUrl, f)
        }

    }
}
