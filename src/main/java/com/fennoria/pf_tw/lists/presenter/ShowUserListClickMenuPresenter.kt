/*
 * Builds the action dialog for one Twitter list, in this order: open, members, edit, delete and
 * add to the home tabs. Open and members start the main activity for the fragment's tab account.
 * Edit reports the new id and name back through onListEdited. Delete asks for confirmation, runs
 * the delete use case, then shows a toast and reloads the fragment. Add to home goes through the
 * activity's home-tab use case.
 */
package com.fennoria.pf_tw.lists.presenter

import android.widget.Toast
import com.fennoria.common.R as CommonResources
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.domain.AccountId
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_tw.lists.TwListsFragment
import com.fennoria.pf_tw.lists.usecase.ListsDeleteUseCase
import com.fennoria.pf_tw.tw_list_edit_dialog.TwListEditDialogFragment
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.safeGetContext
import twitter4j.UserList

/**
 * Shows the per-list action menu for a Twitter list (open, members, edit, delete, add to the home
 * tabs) and runs the chosen action against the owning fragment.
 */
class ShowUserListClickMenuPresenter(private val f: TwListsFragment) {
    /**
     * Uses the fragment's logger, so these log lines appear under the fragment's tag.
     */
    private val logger = f.logger

    /**
     * Nothing is deleted until Yes is pressed. When another job is running, the pager view model
     * shows its toast and the delete is skipped.
     */
    private fun doDeleteList(list: UserList) {
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setAppTitleWithIcon()
        builder.setMessage(R.string.delete_list_confirm_message)
        builder.setPositiveButton(CommonResources.string.common_yes) {
            if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) return@setPositiveButton
            f.coroutineTarget.launch {
                ListsDeleteUseCase(f, list).deleteAsync()
                // Deletion has already run at this point. If the fragment has since lost its
                // context, the toast and the reload are skipped.
                val context = f.safeGetContext() ?: return@launch
                Toast.makeText(context, R.string.deleted_list, Toast.LENGTH_SHORT).show()
                f.doReload()
            }
        }
        builder.setNegativeButton(CommonResources.string.common_no)
        builder.show()
    }

    /**
     * Returns without a dialog when the fragment is detached from its activity.
     */
    fun onUserListClickLogic(list: UserList) {
        logger.dd { "[${list.name}]" }
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(list.name)
        builder.addMenu(MenuIcon(TPIcons.listsView), list.name) {
            LaunchTwMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountId)
                .showUserList(list.id, list.name, list.user.screenName)
        }
        builder.addMenu(MenuIcon(TPIcons.users), R.string.menu_show_list_member) {
            LaunchTwMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountId)
                .showListMember(list.id, list.user.screenName)
        }
        builder.addMenu(MenuIcon(TPIcons.editList), R.string.menu_list_edit) {
            // A null edited id stays null rather than becoming a string.
            TwListEditDialogFragment.show(f, f.tabAccountIdWIN, list.id) { listId, listName ->
                f.onListEdited(listId?.toString(), listName)
            }
        }
        builder.addMenu(MenuIcon(TPIcons.delete), R.string.menu_list_delete) {
            doDeleteList(list)
        }
        builder.addMenuByAction(MenuActionType.AddListToHomeTab) {
            // The list is added under AccountId.DEFAULT, not the fragment's tab account.
            val activity = f.fennoRiaActivity ?: return@addMenuByAction
            activity.mainUseCaseProvider.getAddHomeTabUseCase(activity)
                .addUserListToHome(list.id, list.name, AccountId.DEFAULT)
        }

        // Items appear in the order they were added above.
        builder.create().show()
    }
}
