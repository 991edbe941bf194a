/*
 * Shows a menu of actions for one Misskey list in the lists screen, and runs the chosen action
 * through the fragment f. Tapping an entry opens the list's timeline, shows its members, opens the
 * edit dialog, asks to delete the list, or adds the list as a home tab. Deleting takes two steps:
 * a yes/no dialog, then a coroutine on f.coroutineTarget that deletes, shows a toast and reloads.
 * Every path reads its state from f, so f must still be attached when a tap happens.
 */
package com.fennoria.pf_fediverse.mky_lists.presenter

import android.widget.Toast
import com.fennoria.common.R as CommonResources
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_fediverse.mky_list_edit_dialog.MkyListEditDialogFragment
import com.fennoria.pf_fediverse.mky_lists.MkyListsFragment
import com.fennoria.pf_fediverse.mky_lists.usecase.MkyListsDeleteUseCase
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.safeGetContext
import misskey4j.entity.List as MkyList

class ShowMkyUserListClickMenuPresenter(
        private val f: MkyListsFragment
) {
    private val logger = f.logger

    private fun doDeleteMkyList(list: MkyList) {
        // With no attached activity, no confirm dialog appears and nothing is deleted.
        val activity = f.activity ?: return

        val builder = activity.createIconAlertDialogBuilderFromIconProvider()

        builder.setAppTitleWithIcon()
        builder.setMessage(R.string.delete_list_confirm_message)
        builder.setPositiveButton(CommonResources.string.common_yes) {
            // When this returns true, the tap is dropped and no second delete is started.
            if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
                return@setPositiveButton
            }
            f.coroutineTarget.launch {
                val mlduc = MkyListsDeleteUseCase(f.pagerFragmentViewModel, list)
                mlduc.deleteAsync()

                // The fragment may have been detached while the delete ran; if so, the toast and
                // the reload are both skipped.
                val context = f.safeGetContext() ?: return@launch
                Toast.makeText(context, R.string.deleted_list, Toast.LENGTH_SHORT).show()
                // This runs only after deleteAsync has finished, so the reload follows the delete.
                f.doReload()
            }
        }
        builder.setNegativeButton(CommonResources.string.common_no)
        builder.show()
    }

    private fun doShowListMembers(list: MkyList) {
        // The !! throws if f has no fennoRiaActivity at the moment of the tap.
        LaunchMkyMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN).showListMember(list.id, list.name)
    }

    /**
     * Builds the menu in the order its entries appear below and shows it; without an attached
     * activity, no menu is shown.
     */
    fun onUserListClickLogic(list: MkyList) {
        logger.dd { "[${list.name}]" }

        val activity = f.activity ?: return

        val builder = activity.createIconAlertDialogBuilderFromIconProvider()

        builder.setTitle(list.name)

        // 閲覧
        builder.addMenu(MenuIcon(TPIcons.listsView), list.name) {
            LaunchMkyMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN).showUserList(list)
        }

        // リストメンバー表示
        builder.addMenu(MenuIcon(TPIcons.users), R.string.menu_show_list_member) {
            doShowListMembers(list)
        }

        // 編集
        builder.addMenu(MenuIcon(TPIcons.editList), R.string.menu_list_edit) {
            // The dialog hands the new name and description back to the fragment through this
            // callback.
            MkyListEditDialogFragment.show(f, list.id, f.tabAccountIdWIN) { newName, newDescription ->
                f.onListEdited(newName, newDescription)
            }
        }

        // 削除
        builder.addMenu(MenuIcon(TPIcons.delete), R.string.menu_list_delete) {
            doDeleteMkyList(list)
        }

        // このリストをタブに追加
        builder.addMenuByAction(MenuActionType.AddListToHomeTab) {
            // Unlike the entries above, this one returns quietly when the activity is missing.
            val fennoRiaActivity = f.fennoRiaActivity ?: return@addMenuByAction
            val addHomeTabUseCase = fennoRiaActivity.mainUseCaseProvider.getAddHomeTabUseCase(fennoRiaActivity)
            // The home tab is added with AccountIdWIN.DEFAULT plus the activity's current tab
            // account, not f.tabAccountIdWIN.
            addHomeTabUseCase.addMkyListToHome(list.id, list.name, AccountIdWIN.DEFAULT, fennoRiaActivity.viewModel.currentTabAccountIdWIN)
        }

        builder.create().show()
    }


}
