/*
 * Builds and shows the extra-actions dialog for a Misskey user profile. It reads the user, the
 * relation, the isMe flag and the home-profile-tab flag from the fragment's view model, and adds
 * each entry only when its condition holds. Each entry hands its work to another presenter or a
 * fragment utility. Block and unblock also reload the fragment once the user confirms. The user is
 * read once, when this presenter is built, so a presenter built before the user has loaded shows
 * no dialog.
 */
package com.fennoria.pf_fediverse.mky_profile.presenter

import android.text.SpannableStringBuilder
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core_fediverse.MisskeyIdConverter
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_core.presenter.MuteUserPresenter
import com.fennoria.pf_fediverse.mky_profile.MkyProfileFragment
import com.fennoria.pf_fediverse.mky_timeline.presenter.MkyBlockUserPresenter
import com.fennoria.pf_fediverse.mky_timeline.presenter.MkyListMemberPresenter
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.SSUtil
import jp.quasatro.util.TkConfig
import jp.quasatro.util.toCommaSeparatedString

class ShowMkyProfileUserOtherMenuPresenter(
    private val f: MkyProfileFragment,
) {
    private val viewModel = f.viewModel

    /**
     * This is a snapshot taken at construction, not a live read, so later updates to the view
     * model's user are not seen by this instance.
     */
    private val user = viewModel.user.value

    fun showOtherMenu() {
        // With no user loaded, no dialog appears at all.
        val user = user ?: return
        val win = user.toScreenNameWIN(f.pagerFragmentViewModel.tabAccountInstanceName)
        val context = f.requireContext()
        context.createIconAlertDialogBuilderFromIconProvider().apply {
            setTitle(R.string.another_menu)

            // Misskey and Mastodon accounts are counted together, so one account of each is enough
            // to show follow management.
            if (f.accountRepository.getAccountCount(ServiceType.Misskey, ServiceType.Mastodon) >= 2) {
                // フォロー管理メニュー
                addMenu(MenuIcon(TPIcons.accountMutualFollow), R.string.follow_management) {
                    FragmentUtil.showAccountRelationManagerDialog(f, win)
                }
            }

            // メディアつきTL
            val menuMediaTimeline =
                SSUtil.replaceToMisskeyStyle(context, R.string.menu_show_image_timeline)
            addMenu(MenuIcon(TPIcons.picture), menuMediaTimeline) {
                val fennoRiaActivity = f.fennoRiaActivity
                // The media timeline activity is launched only when an activity is attached and
                // moveToTab returns false for a user-notes tab that is also a media tab on this
                // account; if the activity is null, the entry does nothing.
                if (fennoRiaActivity != null &&
                    !fennoRiaActivity.mainUseCaseProvider
                        .moveTabPresenter(fennoRiaActivity)
                        .moveToTab(
                            PaneType.MKY_USER_NOTES,
                            f.tabAccountIdWIN,
                            additionalCondition = { it.param.isUserTweetMediaTab },
                        )
                ) {
                    // The non-null assertion depends on the null check of the same property in the
                    // condition above.
                    val activity = f.fennoRiaActivity!!
                    LaunchMkyMainActivityPresenter(activity, f.tabAccountIdWIN).showMediaUserTimeline(user.id, win)
                }
            }

            // A null isMe counts as not me, so mute and block are offered while that flag is still
            // unknown.
            val isMe = viewModel.isMe.value == true

            val relation = viewModel.relation.value
            val isHomeProfileTab = viewModel.isHomeProfileTab.value

            // リストメンバー追加メニュー
            if (isHomeProfileTab == false) {
                addMenu(MenuIcon(TPIcons.addToList), R.string.menu_add_list) {
                    MkyListMemberPresenter(f, f.misskeyFragmentViewModel).addListMember(user)
                }
            }

            // Mute
            if (!isMe) {
                addMenuByAction(MenuActionType.Mute) {
                    MuteUserPresenter(f).confirmMastodonOrMisskeyUserMute(win)
                }
            }

            // Block / Unblock
            if (!isMe) {
                // A null relation is treated as not blocking, so Block is offered until the
                // relation has loaded.
                if (relation?.blocking == true) {
                    addMenuByAction(MenuActionType.UnblockUserDots) {
                        MkyBlockUserPresenter(f).confirmUnblockUser(user) {
                            f.doReload()
                        }
                    }
                } else {
                    addMenuByAction(MenuActionType.BlockUserDots) {
                        MkyBlockUserPresenter(f).confirmBlockUser(user) {
                            f.doReload()
                        }
                    }
                }
            }

            // デバッグ
            if (TkConfig.debugMode) {
                // The label is the debug text, followed, when the user has an id, by that id and
                // its converted numeric form with comma separators, for example "userId:
                // X=1,234,567".
                val menuLabel = SpannableStringBuilder().apply {
                    append(f.getString(R.string.menu_debug))
                    user.id?.let { userId ->
                        val userIdStr = "\nuserId: $userId=" +
                            MisskeyIdConverter(f.logger).misskeyIdToLongId(userId).toCommaSeparatedString
                        append(userIdStr)
                    }
                }
                addMenu(MenuIcon(TPIcons.debugInfo), menuLabel) {
                    ShowMkyProfileDebugMenuPresenter(f).showDebugMenu(user)
                }
            }
        }.show()
    }
}
