/*
 * Builds and shows a click menu for one user in a timeline fragment, titled with the user's screen
 * name. Shared user items come from TwClickMenuDelegate. The pane type then decides whether
 * list-removal or unblock items are added, followed by browser and color label items. Each item
 * hands its work to another presenter or to the hosting activity when tapped.
 */
package com.fennoria.pf_tw.timeline.presenter

import com.fennoria.icon_api.MenuIcon
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_tw.R
import com.fennoria.core_tw.util.getToUserWrap
import com.fennoria.shared_core.util.addColorLabelItem
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.shared_core.util.TwitterUrlUtil

internal class ShowUserClickMenuPresenter(private val f: TwTimelineFragment) {
    fun show(userFromFromAttrUrlFragment: twitter4j.User?) {
        // A null user shows nothing and leaves currentDialog unchanged.
        val user = userFromFromAttrUrlFragment ?: return
        val context = f.activity ?: return // maybe fragment is detached
        val builder = createIconAlertDialogBuilderFromIconProvider(context).apply {
            setTitle("@" + user.screenName)

            TwClickMenuDelegate(f, f.twitterFragmentViewModel).addUserMenu(this, user)

            addMenu(MenuIcon(TPIcons.addToList), R.string.menu_add_list) {
                TwListMemberPresenter(f, f.twitterFragmentViewModel).addListMember(user)
            }

            // リストユーザのメニュー表示
            val paneInfo = f.paneInfo
            if (paneInfo.type == PaneType.TW_LIST_MEMBER) {
                val paramScreenName = paneInfo.param.screenName
                // この機能はデフォルトアカウントのリストのみ対応
                // 他のアカウント(パラメータにスクリーン名が指定されている)リストの場合は非表示
                if (paramScreenName == null || paramScreenName == f.pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName) {
                    addMenu(MenuIcon(TPIcons.delete), R.string.menu_delete_user_from_list) {
                        TwListMemberPresenter(
                                f,
                                f.twitterFragmentViewModel
                        ).confirmRemoveListMember(user)
                    }
                }
            }

            // ブロックユーザのメニュー表示
            if (paneInfo.type == PaneType.TW_BLOCKS) {
                // In the blocks pane, unblock is offered without checking the blocks repository.
                addMenu(MenuIcon(TPIcons.block), R.string.menu_delete_from_block_list) {
                    TwBlockUserPresenter(f).confirmUnblockUser(user) {
                        f.onAfterDestroyBlockUser(it)
                    }
                }
            }

            // ブラウザで開く
            addMenu(MenuIcon(TPIcons.shareWithBrowser), R.string.browser_open_browser_button) {
                // The profile URL is built from the screen name only when the item is tapped.
                f.fennoRiaActivity?.openExternalBrowser(TwitterUrlUtil.createTwitterUserUrl(user.screenName))
            }

            // The label is tied to the tab account's instance name, and the possibly null activity
            // and provider are passed on as they are.
            addColorLabelItem(
                f.fennoRiaActivity,
                f.fennoRiaActivity?.mainUseCaseProvider,
                f.tabAccountIdWIN.instanceName,
                user.getToUserWrap()
            )
        }
        val dialog = builder.create()

        dialog.show()
        // Stored after show so the fragment holds the open dialog. It is set only when a dialog
        // was actually shown.
        f.setCurrentDialog(dialog)
    }
}
