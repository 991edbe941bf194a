/*
 * Builds and shows the profile's "other" menu for a Misskey user in an icon alert dialog. The user
 * is read from the fragment's view model once, when the presenter is created, and the menu itself
 * is built only when showOtherMenu is called. Each entry is added only when its condition holds,
 * and tapping it hands the user or their screen name to another presenter or helper. The debug
 * entry's label also shows the user id next to its numeric form.
 */
package com.fennoria.pf_mky_profile_fragment.presenter

import android.text.SpannableStringBuilder
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mky_profile_fragment.MkyProfileFragment
import com.fennoria.pf_mky_profile_fragment.MkyProfileFragmentViewModel
import com.fennoria.pf_mky_profile_fragment.R
import com.fennoria.pf_mky_timeline_fragment.presenter.MkyListMemberPresenter
import com.fennoria.pf_timeline_fragment_impl.presenter.MuteUserPresenter
import com.fennoria.pf_timeline_fragment_impl.util.FragmentUtil
import com.fennoria.shared_core.MisskeyIdConverter
import jp.quasatro.util.TkConfig
import jp.quasatro.util.toCommaSeparatedString
import misskey4j.entity.Relation
import misskey4j.entity.User

class ShowMkyProfileUserOtherMenuPresenter(
    private val f: MkyProfileFragment,
) {
    private val viewModel: MkyProfileFragmentViewModel = f.viewModel
    /**
     * This is a snapshot of the user; later changes to viewModel.user are not seen by this
     * presenter.
     */
    private val user: User? = viewModel.user.value

    fun showOtherMenu() {
        // If no profile user had loaded when the presenter was built, no dialog is shown.
        val user = user ?: return
        // This screen name, qualified with the tab account's instance name, is what the
        // follow-management and mute actions receive.
        val loginAccountWin = user.toScreenNameWIN(f.pagerFragmentViewModel.tabAccountInstanceName)
        val context = f.requireContext()
        context.createIconAlertDialogBuilderFromIconProvider().apply {
            setTitle(R.string.another_menu)

            // アカウント間の関係管理
            val isMultiMstdn = f.accountRepository.getAccountCount(ServiceType.Misskey, ServiceType.Mastodon) >= 2
            if (isMultiMstdn) {
                addMenu(R.string.follow_management, TPIcons.accountMutualFollow) {
                    FragmentUtil.showAccountRelationManagerDialog(f, loginAccountWin)
                }
            }

            // リスト管理
            val isMe = viewModel.isMe.value == true
            val relation: Relation? = viewModel.relation.value
            // Only an explicit false shows this entry; a null flag hides it, just as true does.
            if (viewModel.isHomeProfileTab.value == false) {
                addMenu(R.string.menu_add_list, TPIcons.addToList) {
                    MkyListMemberPresenter(f, f.misskeyFragmentViewModel).addListMember(user)
                }
            }

            // ミュート対象化（自分以外に対して）
            if (!isMe) {
                // A null isMe counts as not me, so mute is offered while that flag is still
                // unknown.
                addMenu(R.string.menu_mute, TPIcons.mute) {
                    MuteUserPresenter(f).confirmMastodonOrMisskeyUserMute(loginAccountWin)
                }
            }

            // debugMode
            if (TkConfig.debugMode.value) {
                val spannableStringBuilder = SpannableStringBuilder()
                spannableStringBuilder.append(f.getString(com.fennoria.pf_timeline_fragment_impl.R.string.menu_debug))
                // When the id is null, the label holds only the debug title.
                user.id?.let { userId ->
                    spannableStringBuilder.append("\nuserId: $userId=${MisskeyIdConverter(f.logger).misskeyIdToLongId(userId).toCommaSeparatedString}")
                }

                addMenu(spannableStringBuilder, TPIcons.debugInfo) {
                    ShowMkyProfileDebugMenuPresenter(f).showDebugMenu(user)
                }
            }

            // Called last so that the dialog includes every menu entry added above.
            show()
        }
    }
}
