/*
 * Builds the action menu dialog for one timeline user. Each entry passes the user's id, screen
 * name or user object to LaunchBsMainActivityPresenter, BsListMemberPresenter, MuteUserPresenter
 * or BsBlockUserPresenter, and most entries then close the current dialog. The block or unblock
 * entry is picked from the user's viewer state and left out for the tab's own account. The
 * finished builder is shown with the user's avatar when there is one.
 */
package com.fennoria.pf_bsky.timeline.presenter

import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core_bsky.presenter.LaunchBsMainActivityPresenter
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_bsky.timeline.BsTimelineFragmentViewModel
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.presenter.MuteUserPresenter
import com.fennoria.public_resource.PublicResourceIds
import com.fennoria.shared_core.util.SSUtil
import jp.quasatro.util.MyLogger

class ShowBsUserSubMenuPresenter(
    private val fragment: PagerFragmentImpl,
    private val viewModel: BsTimelineFragmentViewModel
) {
    private val logger: MyLogger = fragment.logger

    fun showUserSubMenu(snu: ScreenNameBsUserBasicWIN) {
        // A detached fragment has no activity, so nothing is shown.
        val activity = fragment.activity ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setTitle("@" + snu.screenNameWIN)
        builder.addMenu(
            MenuIcon(TPIcons.profile),
            PublicResourceIds.string.menu_user_show_timeline
        ) {
            logger.dd { "click: -> [${snu.screenNameWIN}]" }
            // Each click builds a fresh launcher bound to the tab's account id. fennoRiaActivity
            // is asserted non-null only when the entry is tapped, not when the menu is built.
            LaunchBsMainActivityPresenter(fragment.fennoRiaActivity!!, fragment.tabAccountIdWIN)
                .showUserTimeline(snu.userId, snu.screenNameWIN, false)
            fragment.safeCloseCurrentDialog()
        }
        builder.addMenu(
            MenuIcon(TPIcons.picture),
            SSUtil.replaceToBlueskyStyle(activity, PublicResourceIds.string.menu_show_image_timeline)
        ) {
            LaunchBsMainActivityPresenter(fragment.fennoRiaActivity!!, fragment.tabAccountIdWIN)
                .showMediaUserTimeline(snu.userId, snu.screenNameWIN)
            fragment.safeCloseCurrentDialog()
        }
        builder.addMenu(
            MenuIcon(TPIcons.taiLiked),
            PublicResourceIds.string.menu_user_show_favorite_like
        ) {
            LaunchBsMainActivityPresenter(fragment.fennoRiaActivity!!, fragment.tabAccountIdWIN)
                .showLike(snu.userId, snu.screenNameWIN)
            fragment.safeCloseCurrentDialog()
        }
        builder.addMenu(
            MenuIcon(TPIcons.listsView),
            PublicResourceIds.string.menu_user_show_list
        ) {
            LaunchBsMainActivityPresenter(fragment.fennoRiaActivity!!, fragment.tabAccountIdWIN)
                .showLists(snu.userId, snu.screenNameWIN)
            fragment.safeCloseCurrentDialog()
        }
        // The list, search, mute and block entries below all read this one captured user object.
        val user = snu.user
        builder.addMenu(
            MenuIcon(TPIcons.addToList),
            PublicResourceIds.string.menu_add_list
        ) {
            // The list picker uses the view model's list info for the current tab.
            BsListMemberPresenter(fragment, viewModel.listInfo).addListMember(user)
            fragment.safeCloseCurrentDialog()
        }
        // 投稿を検索
        builder.addMenu(
            MenuIcon(TPIcons.search),
            PublicResourceIds.string.menu_search_from_user_posts
        ) {
            // For a handle "x.example" the query is "from:x.example " with a trailing space. It is
            // handed to search with no extra argument.
            val query = "from:${user.handle} "
            LaunchBsMainActivityPresenter(fragment.fennoRiaActivity!!, fragment.tabAccountIdWIN)
                .showSearch(query, null)
        }
        // ミュートする
        builder.addMenuByAction(MenuActionType.MuteUser) {
            // Mute confirmation is keyed by the plain screen name, not by the user id.
            MuteUserPresenter(fragment).confirmTwitterUserMute(snu.screenNameWIN.screenName)
            fragment.safeCloseCurrentDialog()
        }

        // When the user's did equals the tab account's raw id, no block or unblock entry is added.
        if (user.did != fragment.tabAccountId.rawValue) {
            // A non-null viewer.blocking means the tab account already blocks this user. A null
            // viewer counts as not blocking, so Block is offered.
            val hasBlocking = user.viewer?.blocking != null
            if (hasBlocking) {
                // ブロック解除
                builder.addMenuByAction(MenuActionType.UnblockUserDots) {
                    BsBlockUserPresenter(fragment).confirmUnblockUser(user) {
                        // Only unblocking reloads the fragment afterwards; the block callback is
                        // empty.
                        fragment.doReload()
                    }
                    fragment.safeCloseCurrentDialog()
                }
            } else {
                // ブロック実行
                builder.addMenuByAction(MenuActionType.BlockUser) {
                    BsBlockUserPresenter(fragment).confirmBlockUser(user) {}
                    fragment.safeCloseCurrentDialog()
                }
            }
        }
        // With an avatar, FragmentUtil builds and shows the dialog with the icon. Otherwise the
        // builder is shown as it is.
        val avatar = snu.user.avatar
        if (avatar == null) {
            builder.show()
        } else {
            FragmentUtil.createDialogAndShowDialogWithUserIcon(builder, avatar, fragment)
        }
    }
}
