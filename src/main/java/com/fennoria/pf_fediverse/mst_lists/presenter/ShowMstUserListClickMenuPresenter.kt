/*
 * Builds the popup menu shown when a Mastodon list is tapped in `MstListsFragment`. Each entry
 * leads to one action: opening the list timeline, showing its members, editing it, deleting it, or
 * adding it to the home tabs. Every action reads the activity, view model, coroutine target and
 * tab account from the fragment `f`. Deletion goes through a confirmation dialog, then a
 * running-job check, then a coroutine that deletes, shows a toast and reloads.
 */
package com.fennoria.pf_fediverse.mst_lists.presenter

import android.widget.Toast
import com.fennoria.common.R as CommonResources
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_fediverse.mst_list_edit_dialog.MstListEditDialogFragment
import com.fennoria.pf_fediverse.mst_lists.MstListsFragment
import com.fennoria.pf_fediverse.mst_lists.usecase.MstListsDeleteUseCase
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.safeGetContext
import mastodon4j.api.entity.MstList

class ShowMstUserListClickMenuPresenter(private val f: MstListsFragment) {
    private val logger = f.logger

    /**
     * Returns quietly if the fragment has no activity, so no dialog appears once it is detached.
     */
    private fun doDeleteMstList(list: MstList) {
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setAppTitleWithIcon()
        builder.setMessage(R.string.delete_list_confirm_message)
        builder.setPositiveButton(CommonResources.string.common_yes) {
            // When this returns true another job is running, so the delete is skipped and the
            // dialog just closes.
            if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) return@setPositiveButton
            f.coroutineTarget.launch {
                val mlduc = MstListsDeleteUseCase(f.pagerFragmentViewModel, list)
                mlduc.deleteAsync()
                // The context is fetched again after the suspending delete; if the fragment lost
                // it meanwhile, both the toast and the reload are skipped.
                val context = f.safeGetContext() ?: return@launch
                Toast.makeText(context, R.string.deleted_list, Toast.LENGTH_SHORT).show()
                // Reloads so the deleted list drops out of the shown lists.
                f.doReload()
            }
        }
        builder.setNegativeButton(CommonResources.string.common_no)
        builder.show()
    }

    private fun doShowListMembers(list: MstList) {
        LaunchMstMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN)
            .showListMember(list.id, list.title)
    }

    fun onUserListClickLogic(list: MstList) {
        logger.dd { "[${list.title}]" }
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(list.title)
        builder.addMenu(MenuIcon(TPIcons.listsView), list.title) {
            LaunchMstMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN)
                .showUserList(list)
        }
        builder.addMenu(MenuIcon(TPIcons.users), R.string.menu_show_list_member) {
            doShowListMembers(list)
        }
        builder.addMenu(MenuIcon(TPIcons.editList), R.string.menu_list_edit) {
            // The list id is passed as a string, and the callback hands the edited id and title
            // back to the fragment.
            MstListEditDialogFragment.show(f, list.id.toString(), f.tabAccountIdWIN) { listId, title ->
                f.onListEdited(listId, title)
            }
        }
        builder.addMenu(MenuIcon(TPIcons.delete), R.string.menu_list_delete) {
            doDeleteMstList(list)
        }
        builder.addMenuByAction(MenuActionType.AddListToHomeTab) {
            // This `activity` shadows the outer one; if the fragment has no such activity when the
            // item is picked, nothing is added.
            val activity = f.fennoRiaActivity ?: return@addMenuByAction
            val addHomeTabUseCase = activity.mainUseCaseProvider.getAddHomeTabUseCase(activity)
            // The list is added under `AccountIdWIN.DEFAULT`, together with the account of the tab
            // currently shown in the activity.
            addHomeTabUseCase.addMstListToHome(
                list.id,
                list.title,
                AccountIdWIN.DEFAULT,
                activity.viewModel.currentTabAccountIdWIN
            )
        }

        val dialog = builder.create()
        dialog.show()
    }
}
