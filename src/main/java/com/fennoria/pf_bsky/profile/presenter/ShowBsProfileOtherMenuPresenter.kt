/*
 * Builds and shows an icon dialog of secondary actions for a Bluesky profile, owned by the
 * BsProfileFragment passed in. Each entry's lambda runs only when the user picks it, and reads the
 * fragment's activity, account id and view model at that moment. The media timeline, search, likes
 * and lists entries hand off to LaunchBsMainActivityPresenter, while list membership, mute and
 * block go to their own presenters. Some entries are conditional: the official-app item needs a
 * URL for InstanceName.bsky_social, and mute and block or unblock appear only when the profile is
 * not the current user.
 */
package com.fennoria.pf_bsky.profile.presenter

import com.fennoria.domain.ScreenName
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core_bsky.getScreenNameWIN
import com.fennoria.core_bsky.toBsUserBasic
import com.fennoria.core_bsky.toUserWrap
import com.fennoria.core_bsky.presenter.LaunchBsMainActivityPresenter
import com.fennoria.core_bsky.presenter.OpenBlueskyOfficialAppPresenter
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneParam
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_bsky.profile.BsProfileFragment
import com.fennoria.pf_bsky.timeline.presenter.BsBlockUserPresenter
import com.fennoria.pf_bsky.timeline.presenter.BsListMemberPresenter
import com.fennoria.pf_core.presenter.MuteUserPresenter
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.SSUtil
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewDetailed

class ShowBsProfileOtherMenuPresenter(private val f: BsProfileFragment) {
    fun showMenu(user: ActorDefsProfileViewDetailed) {
        // Returns without showing anything when the fragment has no activity, since the dialog
        // builder is created from it.
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(R.string.another_menu)

        // This title goes through SSUtil.replaceToBlueskyStyle, unlike the other entries, which
        // pass a plain resource id.
        val imageTimelineTitle = SSUtil.replaceToBlueskyStyle(activity, R.string.menu_show_image_timeline)
        builder.addMenu(MenuIcon(TPIcons.picture), imageTimelineTitle) {
            // Switch to an existing media tab if there is one, otherwise open the media timeline
            val fennoRiaActivity = f.fennoRiaActivity
            // moveToTab's Boolean result is negated, so a true result (a matching tab was found
            // and shown) ends the action here.
            if (fennoRiaActivity != null && !fennoRiaActivity.mainUseCaseProvider.moveTabPresenter(fennoRiaActivity).moveToTab(
                    PaneType.BS_USER_POSTS, f.tabAccountIdWIN
                ) {
                    // The predicate matches only BS_USER_POSTS tabs of this account whose user
                    // tweet mode is Media.
                    it.param.userTweetMode == PaneParam.UserTweetMode.Media
                }
            ) {
                // Reached only when no open Media-mode posts tab for this account was found; if
                // fennoRiaActivity is null, nothing opens at all.
                LaunchBsMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN)
                    .showMediaUserTimeline(
                        user.did,
                        user.toBsUserBasic.getScreenNameWIN()
                    )
            }
        }
        builder.addMenu(MenuIcon(TPIcons.search), R.string.menu_search_from_user_posts) {
            // The query is the handle with a "from:" prefix and a trailing space, so handle
            // alice.bsky.social gives "from:alice.bsky.social ".
            val text = "from:${user.handle} "
            LaunchBsMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN)
                .showSearch(text, null)
        }
        builder.addMenu(MenuIcon(TPIcons.taiLiked), R.string.menu_user_show_favorite_like) {
            LaunchBsMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN)
                .showLike(
                    user.did,
                    user.getScreenNameWIN()
                )
        }
        builder.addMenu(MenuIcon(TPIcons.listsView), R.string.menu_user_show_list) {
            LaunchBsMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN)
                .showLists(
                    user.did,
                    user.getScreenNameWIN()
                )
        }
        builder.addMenu(MenuIcon(TPIcons.addToList), R.string.menu_add_list) {
            BsListMemberPresenter(f, f.viewModel.listInfo)
                .addListMember(user.toBsUserBasic)
        }
        // The official-app entry is added only when urlGetter returns a non-null URL for
        // bsky_social; that URL is captured and opened after a confirmation.
        user.toUserWrap.urlGetter.invoke(InstanceName.bsky_social)?.also { url ->
            builder.addMenuByAction(MenuActionType.OpenBlueskyOfficialApp) {
                val presenter = OpenBlueskyOfficialAppPresenter(f.requireContext(), f.logger)
                presenter.openBlueskyAppWithConfirm(url)
            }
        }
        // isMe is read once while the menu is built, so the mute and block entries follow its
        // value at the time the menu opens.
        if (!f.viewModel.isMe.value) {
            builder.addMenuByAction(MenuActionType.Mute) {
                MuteUserPresenter(f).confirmTwitterUserMute(ScreenName(user.handle))
            }
        }
        if (!f.viewModel.isMe.value) {
            // A non-null viewer.blocking means the viewing account blocks this user, so unblock is
            // offered instead of block.
            if (user.viewer?.blocking != null) {
                // ブロック中
                builder.addMenuByAction(MenuActionType.UnblockUserDots) {
                    BsBlockUserPresenter(f).confirmUnblockUser(user.toBsUserBasic) {
                        // After a confirmed unblock or block, the profile is force-reloaded so the
                        // viewer state, and the next menu's choice between block and unblock, show
                        // the change.
                        f.viewModel.doForceReload()
                    }
                }
            } else {
                // ブロックしていない
                builder.addMenuByAction(MenuActionType.BlockUserDots) {
                    BsBlockUserPresenter(f).confirmBlockUser(user.toBsUserBasic) {
                        f.viewModel.doForceReload()
                    }
                }
            }
        }
        // The OK button is given no handler here.
        builder.setPositiveButton(com.fennoria.common.R.string.common_ok)
        builder.show()
    }
}
