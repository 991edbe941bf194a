/*
 * Shows a tap menu for a Mastodon account, and also exposes the item list so other menus can embed
 * it. show titles the dialog with the acct, fills it through addUserClickMenu, shows it and then
 * passes it to the fragment's setCurrentDialog. addUserClickMenu always adds mention,
 * extension-point, add-to-list, browser and colour label items. It adds remove-from-list, unblock,
 * or follow-request authorise and reject items only for matching pane types. Each item creates its
 * helper presenter when tapped, using the same fragment and MastodonFragmentViewModel.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import com.fennoria.icon_api.MenuIcon
import android.content.Intent
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import androidx.fragment.app.FragmentActivity
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_fediverse.mst_timeline.MastodonFragmentViewModel
import com.fennoria.pf_fediverse.mst_timeline.MstTimelineFragment
import com.fennoria.pf_fediverse.R
import com.fennoria.shared_core.util.addColorLabelItem
import com.fennoria.core_fediverse.toUserWrap
import mastodon4j.api.entity.Account

class ShowMstUserClickMenuPresenter(
    val f: PagerFragmentImpl,
    private val mastodonFragmentViewModel: MastodonFragmentViewModel,
) {
    /**
     * The fragment's own mastodonFragmentViewModel is used, so callers only need to pass the
     * fragment.
     */
    constructor(f: MstTimelineFragment) : this(f, f.mastodonFragmentViewModel)

    /**
     * ユーザのメニュー表示
     *
     */
    fun show(account: Account?) {
        // A null account shows nothing.
        account ?: return

        // No dialog is built when the fragment has no activity.
        val activity = f.activity ?: return

        val dialogBuilder = activity.createIconAlertDialogBuilderFromIconProvider()
        dialogBuilder.setTitle("@${account.acct}")

        addUserClickMenu(dialogBuilder, activity, account)

        val alertDialog = dialogBuilder.create()

        // ダイアログ表示(＋参照の保持)
        alertDialog.show()
        f.setCurrentDialog(alertDialog)
    }

    /**
     * The user menu's items, also put under other menus (the boost notification's)
     */
    fun addUserClickMenu(dialogBuilder: IconAlertDialogBuilder, activity: FragmentActivity, account: Account) {
        // One delegate is built per call, and it only supplies the extension-point items.
        val presenter =
            MstClickMenuDelegate(
                f,
                mastodonFragmentViewModel
            )

        // メンション送信メニュー
        dialogBuilder.addMenu(MenuIcon(TPIcons.reply), R.string.send_toot_mention_button) {
            // Opens the compose screen for the tab's account, with the body prefilled with the
            // mention.
            val intent = f.activityProvider.createTootComposeActivityIntent(
                activity,
                f.tabAccountIdWIN
            )
            // The trailing space keeps the mention apart from whatever the user types next.
            intent.putExtra("BODY", "@" + account.acct + " ")
            f.startActivity(intent)
        }

        // ユーザメニューの拡張ポイントに追加のメニュー項目を追加させる
        presenter.addUserMenu(dialogBuilder, account)

        // リストメンバーに追加メニュー
        dialogBuilder.addMenu(MenuIcon(TPIcons.addToList), R.string.menu_add_list) {
            MstListMemberPresenter(
                f,
                mastodonFragmentViewModel
            ).addListMember(account)
        }

        // The pane type decides which of the conditional items below are added.
        val paneInfo = f.paneInfo
        if (paneInfo.type == PaneType.MST_LIST_MEMBER) {
            // リストメンバーから削除メニュー
            dialogBuilder.addMenu(MenuIcon(TPIcons.delete), R.string.menu_delete_user_from_list) {
                MstListMemberPresenter(
                    f,
                    mastodonFragmentViewModel
                ).confirmRemoveListMember(account)
            }
        }

        // Unblock needs an MstTimelineFragment for its viewModel and onAfterDestroyBlockUser, so a
        // blocks pane hosted by another fragment type gets no unblock item.
        if (paneInfo.type == PaneType.MST_BLOCKS && f is MstTimelineFragment) {
            // ブロック解除
            dialogBuilder.addMenu(MenuIcon(TPIcons.block), R.string.menu_delete_from_block_list) {
                MstBlockUserPresenter(f.viewModel).confirmUnblockUser(account) {
                    f.onAfterDestroyBlockUser(it)
                }
            }
        }

        // ブラウザで開く
        dialogBuilder.addMenu(MenuIcon(TPIcons.shareWithBrowser), R.string.browser_open_browser_button) {
            // account.url is passed unchanged, and a null fennoRiaActivity skips opening.
            f.fennoRiaActivity?.openExternalBrowser(account.url)
        }

        // 色マークメニュー
        dialogBuilder.addColorLabelItem(
            activity,
            f.fennoRiaActivity?.mainUseCaseProvider,
            f.pagerFragmentViewModel.tabAccountInstanceName,
            account.toUserWrap
        )

        if (paneInfo.type == PaneType.MST_FOLLOW_REQUESTS) {
            // フォローリクエストの場合のみのメニュー

            // フォローリクエストを認可する
            dialogBuilder.addMenu(MenuIcon(TPIcons.authorizeFollowRequest), R.string.menu_authorize_follow_request) {
                // Authorise and reject each build a separate MstFollowRequestPresenter from f
                // alone, without the view model.
                MstFollowRequestPresenter(f).authorizeFollowRequest(account)
            }

            // フォローリクエストを拒否する
            dialogBuilder.addMenu(MenuIcon(TPIcons.rejectFollowRequest), R.string.menu_reject_follow_request) {
                MstFollowRequestPresenter(f).rejectFollowRequest(account)
            }
        }
    }
}
