/*
 * Builds and shows the click menu for one misskey4j list row in MkyListsFragment, with items to
 * open the list, show its members, edit it, delete it, add it to the home tab and, in debug mode,
 * open a debug menu. Every action reads its state from the wrapped fragment: its activity, its tab
 * account id, its edit launcher and its pager view model. Deleting first asks for a yes/no
 * confirmation, then runs the delete use case in a coroutine, shows a toast and reloads the
 * fragment. The created dialog is stored on the fragment's delegate as its current dialog.
 */
package com.fennoria.pf_mky_lists_fragment.presenter

import android.view.View
import android.widget.Toast
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.db_api.listdata.MkyListListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mky_lists_fragment.MkyListsFragment
import com.fennoria.pf_mky_lists_fragment.R
import com.fennoria.pf_mky_lists_fragment.usecase.MkyListsDeleteUseCase
import com.fennoria.pf_timeline_fragment_impl.presenter.ShowCommonDebugMenuPresenter
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.util.TkConfig
import misskey4j.entity.List

class ShowMkyUserListClickMenuPresenter(private val f: MkyListsFragment) {
    private val logger = f.logger

    /**
     * Nothing is shown if the fragment is no longer attached to an activity.
     */
    private fun doDeleteMkyList(list: List) {
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setMessage(R.string.delete_list_confirm_message)
        builder.setPositiveButton(R.string.common_yes) {
            // The busy check runs when Yes is tapped, not when the dialog opens, so a job started
            // while the dialog is up still blocks the delete.
            if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
                Toast.makeText(
                    activity,
                    R.string.already_task_running, Toast.LENGTH_SHORT
                ).show()
                return@setPositiveButton
            }

            f.coroutineTarget.launch {
                val mlduc = MkyListsDeleteUseCase(f, list)
                mlduc.deleteAsync()
                // The delete can finish after the fragment has been detached; in that case the
                // toast and the reload are both skipped.
                val context = safeGetContext(f) ?: return@launch
                Toast.makeText(
                    context,
                    R.string.deleted_list, Toast.LENGTH_SHORT
                ).show()
                f.doReload()
            }
        }
        builder.setNegativeButton(R.string.common_no)
        builder.show()
    }

    private fun doShowListMembers(list: List) {
        LaunchMkyMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN)
            .showListMember(list.getId(), list.getName())
    }

    fun onUserListClickLogic(
        list: List,
        view: View,
        position: Int,
        data: MkyListListData
    ) {
        logger.dd("[$position]")
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(list.name)
        builder.addMenu(list.name, TPIcons.listsView) {
            LaunchMkyMainActivityPresenter(f.getFennoRiaActivity()!!, f.tabAccountIdWIN)
                .showUserList(list)
        }
        builder.addMenu(R.string.menu_show_list_member, TPIcons.users) {
            doShowListMembers(
                list
            )
        }
        builder.addMenu(R.string.menu_list_edit, TPIcons.editList) { ->
            val activityProvider = f.activityProvider
            val intent = activityProvider.createMkyListEditActivityIntent(
                f.requireActivity(), list.getId(), f.tabAccountIdWIN
            )
            f.listsEditActivityLauncher.launch(intent)
        }
        builder.addMenu(R.string.menu_list_delete, TPIcons.delete) { ->
            doDeleteMkyList(list)
        }
        builder.addMenu(R.string.menu_add_user_list_to_home, TPIcons.addToHomeTab) {
            // If the fragment is no longer attached to a FennoRiaActivity, this item closes
            // without doing anything.
            val fennoRiaActivity = f.fennoRiaActivity ?: return@addMenu
            // The list is added with AccountIdWIN.DEFAULT as its own account, and the tab account
            // is read from the activity's view model at tap time rather than taken from the
            // fragment's tabAccountIdWIN.
            fennoRiaActivity.mainUseCaseProvider.getAddHomeTabUseCase(fennoRiaActivity).addMkyListToHome(
                list,
                AccountIdWIN.DEFAULT,
                fennoRiaActivity.viewModel.currentTabAccountIdWIN
            )
        }
        // The flag is read once, while the menu is being built, so changing it does not affect a
        // menu that is already open.
        if (TkConfig.debugMode.value) {
            builder.addMenu(R.string.menu_debug, TPIcons.debugMenu) {
                ShowCommonDebugMenuPresenter(f).showDebugMenu(data)
            }
        }
        val dialog = builder.create()
        dialog.show()
        // This is set after show(), so the delegate always holds the most recently opened list
        // menu.
        f.listsFragmentDelegate.currentDialog = dialog
    }
}
