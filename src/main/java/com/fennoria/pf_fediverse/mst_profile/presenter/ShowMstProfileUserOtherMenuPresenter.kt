/*
 * Builds the overflow menu of a Mastodon profile screen. Which entries appear depends on the
 * number of registered accounts, whether the profile is the viewer's own, the loaded relationship
 * and the tab type. Each entry hands its work to another presenter or use case: follow management,
 * media timeline, boost visibility, list membership, mute, block or unblock, and debug. The boost
 * toggle adds its own confirmation step, and blocking or unblocking reloads the fragment when
 * done.
 */
package com.fennoria.pf_fediverse.mst_profile.presenter

import android.text.SpannableStringBuilder
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_core.presenter.MuteUserPresenter
import com.fennoria.pf_fediverse.mst_profile.MstProfileFragment
import com.fennoria.pf_fediverse.mst_profile.MstProfileFragmentViewModel
import com.fennoria.pf_fediverse.mst_profile.usecase.BoostTurnOnOffUseCase
import com.fennoria.pf_fediverse.mst_timeline.MastodonFragmentViewModel
import com.fennoria.pf_fediverse.mst_timeline.presenter.MstBlockUserPresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.MstListMemberPresenter
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.SSUtil
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.TkConfig
import jp.quasatro.util.toCommaSeparatedStringIfLong
import mastodon4j.api.entity.Account

class ShowMstProfileUserOtherMenuPresenter(
    private val f: MstProfileFragment,
    private val mastodonFragmentViewModel: MastodonFragmentViewModel
) {
    private val viewModel: MstProfileFragmentViewModel = f.viewModel
    /**
     * The user is read once, when the presenter is created. If it was still null then, both
     * methods return without showing anything, even after the user has loaded.
     */
    private val user = viewModel.user.value

    /**
     * Picks the title and message from the current isShowBoost flag. When boosts are visible, it
     * asks to turn them off; otherwise it asks to turn them on. It does nothing if the user or the
     * relationship is missing. On OK, it starts BoostTurnOnOffUseCase in the fragment's coroutine
     * scope.
     */
    private fun showHideBoostConfirmDialog() {
        val user = user ?: return
        val relationship = viewModel.relationship.value ?: return

        val activity = f.activity
        val builder = MyAlertDialog.Builder(activity)
        // For example, displayName "Foo" and acct "foo" give "Foo(@foo)", which fills the message
        // template.
        val userStr = user.displayName + "(@" + user.acct + ")"
        if (relationship.isShowBoost) {
            builder.setTitle(f.replaceTootsBoostFavorites(R.string.turn_off_retweet_confirm_title))
            val message = f.getString(R.string.turn_off_retweet_confirm_message, userStr)
            builder.setMessage(f.replaceTootsBoostFavorites(message))
        } else {
            builder.setTitle(f.replaceTootsBoostFavorites(R.string.turn_on_retweet_confirm_title))
            val message = f.getString(R.string.turn_on_retweet_confirm_message, userStr)
            builder.setMessage(f.replaceTootsBoostFavorites(message))
        }
        builder.setPositiveButton(com.fennoria.common.R.string.common_ok) { _, _ ->
            f.coroutineTarget.launch {
                BoostTurnOnOffUseCase(f).startAsync()
            }
        }
        builder.setNegativeButton(com.fennoria.common.R.string.common_cancel, null)
        builder.create().show()
    }

    fun showOtherMenu() {
        val user = user ?: return
        val screenName = user.toScreenNameWIN(f.pagerFragmentViewModel.tabAccountInstanceName)
        val context = f.requireContext()
        val builder = context.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(R.string.another_menu)

        // フォロー管理メニュー
        if (f.accountRepository.getAccountCount(ServiceType.Misskey, ServiceType.Mastodon) >= 2) {
            // This entry appears only when two or more Misskey or Mastodon accounts are
            // registered. With one such account, it is left out.
            builder.addMenu(MenuIcon(TPIcons.accountMutualFollow), R.string.follow_management) {
                FragmentUtil.showAccountRelationManagerDialog(f, screenName)
            }
        }

        // 画像付きタイムラインを見る
        builder.addMenu(MenuIcon(TPIcons.picture),
            SSUtil.replaceToMastodonStyle(context, R.string.menu_show_image_timeline)) {
            // The app first tries to switch to an existing MST_USER_TOOTS tab for this account
            // whose parameter marks it as a media tab. Only if moveToTab returns false is a new
            // media timeline opened. If fennoRiaActivity is null, the entry does nothing.
            f.fennoRiaActivity?.run {
                if (!mainUseCaseProvider.moveTabPresenter(this).moveToTab(PaneType.MST_USER_TOOTS, f.tabAccountIdWIN) {
                        it.param.isUserTweetMediaTab
                    }) {
                    LaunchMstMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN).showMediaUserTimeline(user.id, screenName)
                }
            }
        }

        // リツイート非表示/表示
        val isMyAccount = (viewModel.isMe.value == true)
        val relationship = viewModel.relationship.value
        // The entry is shown only when the profile is someone else's, the relationship has loaded
        // and it shows following. A null isMe counts as someone else's profile. The label shows
        // the action to take: hide when boosts are currently shown, and show when they are not.
        if (!isMyAccount && relationship != null && relationship.isFollowing) {
            builder.addMenu(
                MenuIcon(TPIcons.viewRetweet),
                f.replaceTootsBoostFavorites(
                    if (relationship.isShowBoost) {
                        R.string.hide_retweet
                    } else {
                        R.string.show_retweet
                    }
                )
            ) {
                // リツイート非表示/表示確認ダイアログの表示
                showHideBoostConfirmDialog()
            }
        }

        // リストメンバー管理
        if (viewModel.isHomeProfileTab.value == false) {
            // Uses == false, so a null isHomeProfileTab also leaves this entry out.
            builder.addMenu(MenuIcon(TPIcons.addToList), R.string.menu_add_list) {
                // リストに追加・削除[メニュー]
                val presenter = MstListMemberPresenter(f, mastodonFragmentViewModel)
                presenter.addListMember(user)
            }
        }

        // ミュートメニュー
        if (!isMyAccount) {
            builder.addMenuByAction(MenuActionType.Mute) {
                MuteUserPresenter(f).confirmMastodonOrMisskeyUserMute(screenName)
            }
        }

        // Unblock is offered only when the loaded relationship says blocking. With no relationship
        // loaded, Block is offered. Both actions reload the fragment after completing.
        if (!isMyAccount) {
            // ブロック・ブロック解除
            if (relationship != null && relationship.isBlocking) {
                // ブロック解除
                builder.addMenuByAction(MenuActionType.UnblockUserDots) {
                    MstBlockUserPresenter(f.pagerFragmentViewModel, f.mainActivityViewModel).confirmUnblockUser(user) {
                        f.doReload()
                    }
                }
            } else {
                // ブロック
                builder.addMenuByAction(MenuActionType.BlockUserDots) {
                    MstBlockUserPresenter(f.pagerFragmentViewModel, f.mainActivityViewModel).confirmBlockUser(user) {
                        f.doReload()
                    }
                }
            }
        }

        // デバッグ情報
        if (TkConfig.debugMode) {
            // The label is the debug menu text plus a second line with the user id. Selecting it
            // opens ShowMstProfileDebugMenuPresenter for the same user.
            with(SpannableStringBuilder()) {
                append(f.getString(R.string.menu_debug))
                append("\nuserId: ${user.id.toCommaSeparatedStringIfLong}")
                builder.addMenu(MenuIcon(TPIcons.debugInfo), this) {
                    ShowMstProfileDebugMenuPresenter(f).showDebugMenu(user)
                }
            }
        }

        // Entries appear in the order they were added above.
        builder.show()
    }
}
