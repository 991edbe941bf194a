/*
 * Builds and shows the profile user's extra-action dialog, adding each entry only when its
 * condition holds: account count, home-profile-tab flag, edition, and whether the user is the
 * viewer. The fragment's viewModel and user are captured when the presenter is created, so later
 * changes on the fragment are not seen. With no user, nothing is shown. Each entry hands its work
 * to another presenter or helper, and both block and spam outcomes reload the fragment.
 */
package com.fennoria.pf_tw.profile.presenter

import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.core.presenter.OpenOfficialAppPresenter
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_core.presenter.MuteUserPresenter
import com.fennoria.pf_tw.profile.TwProfileFragment
import com.fennoria.pf_tw.timeline.presenter.ShowBlockSpamMenuPresenter
import com.fennoria.pf_tw.timeline.presenter.TwListMemberPresenter
import com.fennoria.public_resource.PublicResourceIds

class ShowTwProfileUserOtherMenuPresenter(private val f: TwProfileFragment) {
    private val viewModel = f.viewModel
    /**
     * Captured once here; a user loaded after construction is not picked up.
     */
    private val user = f.user
    fun showOtherMenu() {
        if (user == null) {
            return
        }
        val name = ScreenName(user.screenName)

        val context = f.requireContext()
        val dialogBuilder = createIconAlertDialogBuilderFromIconProvider(context)
        val editionType = f.editionType
        dialogBuilder.setTitle(PublicResourceIds.string.another_menu)
        // Mutual-follow management makes sense only with two or more Twitter accounts, so the
        // entry needs at least two.
        if (f.accountRepository.getAccountCount(ServiceType.Twitter) >= 2) {
            dialogBuilder.addMenu(
                MenuIcon(TPIcons.accountMutualFollow),
                PublicResourceIds.string.follow_management
            ) {
                // 相互フォロー管理
                FragmentUtil.showAccountRelationManagerDialog(f, name.withTwitterInstance)
            }
        }
        // Only an explicit false adds the entry; a null flag leaves it out, the same as true.
        if (viewModel.isHomeProfileTab.value == false) {
            dialogBuilder.addMenu(
                MenuIcon(TPIcons.search),
                PublicResourceIds.string.menu_user_reply_search
            ) {
                // スクリーンネームで検索する
                val query = "@$name"
                LaunchTwMainActivityPresenter(
                    f.fennoRiaActivity!!,
                    f.tabAccountId
                ).showSearch(query, null)
            }
        }
        // The image timeline entry is offered only in the full edition.
        if (editionType.isFull()) {
            dialogBuilder.addMenu(
                MenuIcon(TPIcons.picture),
                PublicResourceIds.string.menu_show_image_timeline
            ) {
                val activity = f.fennoRiaActivity
                if (activity != null) {
                    // An existing user-tweet tab marked as a media tab is reused when moveToTab
                    // finds one; if it returns false, a new media-only timeline is launched. A
                    // null activity does nothing.
                    if (!activity.mainUseCaseProvider.moveTabPresenter(activity)
                            .moveToTab(PaneType.TW_USER_TWEET, f.tabAccountIdWIN) { info ->
                                info.param.isUserTweetMediaTab
                            }
                    ) {
                        LaunchTwMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountId)
                            .showUserMediaOnlyTimeline(user, ScreenName(user.screenName))
                    }
                }
            }
        }
        // A null flag counts as not-me, so the mute and block entries still appear.
        val isMe = viewModel.isMe.value == true
        // リスト追加
        if (viewModel.isHomeProfileTab.value == false) {
            dialogBuilder.addMenu(
                MenuIcon(TPIcons.addToList),
                PublicResourceIds.string.menu_add_list
            ) {
                TwListMemberPresenter(f, f.twitterFragmentViewModel)
                    .addListMember(user)
            }
        }
        // 公式アプリで開く
        dialogBuilder.addMenu(
            MenuIcon(TPIcons.twitter),
            PublicResourceIds.string.menu_open_with_official_app
        ) {
            // A web profile URL is built from the screen name and handed over, opened only after
            // the user confirms.
            val twitterUserUrl = TwitterUrlUtil.createTwitterUserUrl(user.screenName)
            OpenOfficialAppPresenter(f.requireActivity(), f.logger)
                .openTwitterAppWithConfirm(twitterUserUrl)
        }
        // ミュート
        if (!isMe) {
            dialogBuilder.addMenuByAction(MenuActionType.Mute) {
                MuteUserPresenter(f).confirmTwitterUserMute(name)
            }
        }

        // ブロック・スパム報告
        if (!isMe) {
            dialogBuilder.addMenu(
                MenuIcon(TPIcons.block),
                PublicResourceIds.string.menu_misc_block_mute
            ) {
                // Both callbacks reload the fragment, so the profile shows the new state after a
                // block or a spam report.
                ShowBlockSpamMenuPresenter(f)
                    .showUserBlockSpamMenu(
                        user,
                        { f.doReload() },
                        { f.doReload() }
                    )
            }
        }

        // 開く
        dialogBuilder.show()
    }

}
