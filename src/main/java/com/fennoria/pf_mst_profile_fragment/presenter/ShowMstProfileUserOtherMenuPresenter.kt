/*
 * Builds the profile screen's "other" menu, adding each item only when the viewed user,
 * relationship, login state, tab kind and account count allow it. Choosing an item hands the
 * action to its own presenter or use case. The boost item first opens a confirmation dialog, and
 * only its OK button starts BoostTurnOnOffUseCase in the fragment's coroutine scope. Both dialog
 * methods read the user captured when this presenter was built.
 */
package com.fennoria.pf_mst_profile_fragment.presenter

import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.mst_core.SSUtil
import com.fennoria.pf_mst_profile_fragment.MstProfileFragment
import com.fennoria.pf_mst_profile_fragment.MstProfileFragmentViewModel
import com.fennoria.pf_mst_profile_fragment.R
import com.fennoria.pf_mst_timeline_fragment.MastodonFragmentViewModel
import com.fennoria.pf_mst_timeline_fragment.presenter.MstBlockUserPresenter
import com.fennoria.pf_mst_timeline_fragment.presenter.MstListMemberPresenter
import com.fennoria.pf_timeline_fragment_impl.presenter.MuteUserPresenter
import com.fennoria.pf_timeline_fragment_impl.util.FragmentUtil
import com.fennoria.pf_mst_profile_fragment.usecase.BoostTurnOnOffUseCase
import jp.quasatro.ui.MyAlertDialog

class ShowMstProfileUserOtherMenuPresenter(
    val f: MstProfileFragment,
    private val mastodonFragmentViewModel: MastodonFragmentViewModel
) {
    private val viewModel: MstProfileFragmentViewModel = f.viewModel
    /**
     * The user is read once, when the presenter is created. If it was still null then, both dialog
     * methods return without showing anything, even if the user loads later.
     */
    private val user = viewModel.user.value

    private fun showHideBoostConfirmDialog() {
        val user = user ?: return
        // The relationship decides whether the dialog offers to hide or show boosts. Without one,
        // no dialog appears.
        val relationship = viewModel.relationship.value ?: return
        val b = MyAlertDialog.Builder(f.activity)

        // The user's name is built into the message, for example displayName "Ann" and acct "ann"
        // give "Ann(@ann)".
        val title = user.displayName + "(@" + user.acct + ")"
        // When isShowingReblogs is true, the dialog uses the turn-off title and message; otherwise
        // it uses the turn-on texts.
        if (relationship.isShowingReblogs) {
            // 表示中なのでHIDEにしようとしている
            b.setTitle(
                f.replaceTootsBoostFavorites(
                    R.string.turn_off_retweet_confirm_title
                )
            )
            b.setMessage(
                f.replaceTootsBoostFavorites(
                    f.getString(
                        R.string.turn_off_retweet_confirm_message,
                        title
                    )
                )
            )
        } else {
            // 非表示中なのでSHOWにしようとしている
            b.setTitle(
                f.replaceTootsBoostFavorites(
                    R.string.turn_on_retweet_confirm_title
                )
            )
            b.setMessage(
                f.replaceTootsBoostFavorites(
                    f.getString(
                        R.string.turn_on_retweet_confirm_message,
                        title
                    )
                )
            )
        }
        // Only OK starts the change. The use case runs asynchronously, so the dialog closes before
        // the result is known.
        b.setPositiveButton(R.string.common_ok) { _, _ ->
            f.coroutineTarget.launch {
                BoostTurnOnOffUseCase(f).startAsync()
            }
        }
        // Cancel has no listener, so choosing it changes nothing.
        b.setNegativeButton(R.string.common_cancel, null)
        b.create().show()
    }

    fun showOtherMenu() {
        val user = this.user ?: return
        // The screen name is built with the tab account's instance name. The same value goes to
        // follow management, the media timeline and mute.
        val screenNameWIN = user.toScreenNameWIN(f.pagerFragmentViewModel.tabAccountInstanceName)

        val holder = f.requireContext()
        val dialogBuilder = holder.createIconAlertDialogBuilderFromIconProvider()
        dialogBuilder.setTitle(R.string.another_menu)
        // Follow management is offered only when Misskey and Mastodon accounts together number two
        // or more.
        if (f.accountRepository.getAccountCount(ServiceType.Misskey, ServiceType.Mastodon) >= 2) {
            // フォロー管理
            dialogBuilder.addMenu(
                R.string.follow_management,
                TPIcons.accountMutualFollow
            ) {
                FragmentUtil.showAccountRelationManagerDialog(
                    f,
                    screenNameWIN
                )
            }
        }
        // 画像タイムラインを見る
        dialogBuilder.addMenu(
            SSUtil.replaceTootsBoostFavorites(
                holder,
                R.string.menu_show_image_timeline
            ), TPIcons.picture
        ) {
            // メディアツイート限定カラムを開く
            val mainActivity = f.fennoRiaActivity
            if (mainActivity != null) {
                // moveToTab returns false when it has not switched to a user toots tab for this
                // account marked as a media tab. In that case a new media timeline is launched.
                // When fennoRiaActivity is null, the menu item does nothing.
                if (!mainActivity.mainUseCaseProvider.moveTabPresenter(mainActivity)
                        .moveToTab(
                            PaneType.MST_USER_TOOTS,
                            f.tabAccountIdWIN
                        ) { paneInfo ->
                            paneInfo.param.isUserTweetMediaTab
                        }
                ) {
                    val pair = screenNameWIN
                    LaunchMstMainActivityPresenter(
                        f.fennoRiaActivity!!,
                        f.tabAccountIdWIN
                    ).showMediaUserTimeline(user.id, pair)
                }
            }
        }
        // Only a value of exactly true counts as "me". A null isMe is treated as another user, so
        // the mute and block items are shown.
        val isMe = viewModel.isMe.value == true // ログインユーザか
        val relationship = viewModel.relationship.value
        // The boost toggle needs a known relationship that shows the user is followed. If the
        // relationship is null, this item is left out.
        if (!isMe && relationship != null && relationship.isFollowing) {
            // フォロー中ユーザ
            // リツイート表示・非表示切替
            val titleRes = if (relationship.isShowingReblogs) {
                R.string.hide_retweet
            } else {
                R.string.show_retweet
            }
            dialogBuilder.addMenu(
                f.replaceTootsBoostFavorites(titleRes),
                TPIcons.viewRetweet
            ) {
                showHideBoostConfirmDialog()
            }
        }
        // リストに追加
        if (viewModel.isHomeProfileTab.value == false) {
            // 自分自身のHome以外のプロフィールタブ
            dialogBuilder.addMenu(
                R.string.menu_add_list,
                TPIcons.addToList
            ) {
                // リストメンバー追加ダイアログを表示
                MstListMemberPresenter(
                    f,
                    mastodonFragmentViewModel
                ).addListMember(user)
            }
        }
        // Mute
        if (!isMe) {
            // 自分自身でない場合のみ
            dialogBuilder.addMenu(
                R.string.menu_mute,
                TPIcons.mute
            ) { MuteUserPresenter(f).confirmMastodonOrMisskeyUserMute(screenNameWIN) }
        }
        // ブロック
        if (!isMe) {
            // 自分自身でない場合のみ
            val titleRes: Int
            val iconDef: IconWithColor
            val action: () -> Unit
            // If the relationship is null, the menu offers block rather than unblock.
            if (relationship != null && relationship.isBlocking) {
                // ブロック解除
                titleRes = R.string.menu_delete_from_block_list
                iconDef = TPIcons.block
                action = {
                    MstBlockUserPresenter(
                        f
                    ).confirmUnblockUser(user) {
                        // ブロック解除成功したらリロードする
                        f.doReload()
                    }
                }
            } else {
                // ブロック
                titleRes = R.string.menu_block
                iconDef = TPIcons.block
                action = {
                    MstBlockUserPresenter(
                        f
                    ).confirmBlockUser(user) {
                        // ブロック成功したらリロードする
                        f.doReload()
                    }
                }
            }
            // Both branches use the same icon. Only the title and the confirmation flow differ,
            // and each reloads the fragment on success.
            dialogBuilder.addMenu(
                titleRes,
                iconDef
            ) { action() }
        }
        // Items appear in the order they were added: follow management, image timeline, boost
        // toggle, list, mute, block.
        dialogBuilder.show()
    }
}
