/*
 * Builds the tap menu for one Mastodon list row in the lists fragment, with entries to open the
 * list timeline, show its members, edit, delete, add it to home and, in debug mode only, a debug
 * entry. Each entry's work runs from its dialog callback. Deletion asks again for confirmation,
 * refuses to start while the pager view model reports a running job, then deletes in a coroutine
 * and reloads the fragment. The built menu dialog is handed to the fragment's delegate as its
 * current dialog.
 */
package com.fennoria.pf_mst_lists_fragment.presenter

import android.view.View
import android.widget.Toast
import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.db_api.listdata.MstListListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mst_lists_fragment.MstListsFragment
import com.fennoria.pf_mst_lists_fragment.R
import com.fennoria.pf_mst_lists_fragment.usecase.MstListsDeleteUseCase
import com.fennoria.pf_timeline_fragment_impl.presenter.ShowCommonDebugMenuPresenter
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.util.TkConfig
import mastodon4j.api.entity.MstList

class ShowMstUserListClickMenuPresenter(val f: MstListsFragment) {
    private val logger = f.logger

    private fun doDeleteMstList(list: MstList) {
        // If the fragment is detached from its activity, no confirmation dialog is shown and
        // nothing is deleted.
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setMessage(R.string.delete_list_confirm_message)
        builder.setPositiveButton(R.string.common_yes) {
            // Pressing yes while a job runs shows a toast and returns, so no second job is
            // started.
            if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
                Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                return@setPositiveButton
            }
            f.coroutineTarget.launch {
                val mlduc = MstListsDeleteUseCase(f, list)
                mlduc.deleteAsync()

                // The context is fetched again after the delete is awaited, because the fragment
                // may have detached meanwhile; in that case the toast and the reload are skipped.
                val ctx = f.safeGetContext() ?: return@launch
                Toast.makeText(ctx, R.string.deleted_list, Toast.LENGTH_SHORT).show()
                f.doReload()
            }
        }
        builder.setNegativeButton(R.string.common_no)
        builder.show()
    }

    private fun doShowListMembers(list: MstList) {
        // Requires fennoRiaActivity to be set; `!!` throws otherwise.
        val activity = f.fennoRiaActivity!!
        LaunchMstMainActivityPresenter(activity, f.tabAccountIdWIN).showListMember(list.id, list.title)
    }

    fun onUserListClickLogic(list: MstList, view: View, position: Int, data: MstListListData) {
        logger.dd("[$position]")
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(list.title)
        builder.addMenu(list.title, TPIcons.listsView) { // リスト
            // Unlike the add-to-home entry, this throws through `!!` when fennoRiaActivity is
            // null.
            LaunchMstMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN)
                    .showUserList(list)
        }
        builder.addMenu(R.string.menu_show_list_member, TPIcons.users) { // リストメンバー
            doShowListMembers(list)
        }
        builder.addMenu(R.string.menu_list_edit, TPIcons.editList) { // リスト編集
            // requireActivity throws if the fragment is detached when the entry is tapped.
            val intent = f.activityProvider.createMstListEditActivityIntent(f.requireActivity(), list.id, f.tabAccountIdWIN)
            f.listsEditActivityLauncher.launch(intent)
        }
        builder.addMenu(R.string.menu_list_delete, TPIcons.delete) { // リスト削除
            doDeleteMstList(list)
        }
        builder.addMenu(R.string.menu_add_user_list_to_home, TPIcons.addToHomeTab) {
            // Unlike the other menu entries, this one silently does nothing without
            // fennoRiaActivity.
            val pt = f.fennoRiaActivity ?: return@addMenu

            // The new home tab gets AccountIdWIN.DEFAULT and the activity view model's current tab
            // account, not the fragment's tabAccountIdWIN.
            pt.mainUseCaseProvider
                .getAddHomeTabUseCase(pt)
                .addMstListToHome(list, AccountIdWIN.DEFAULT, pt.viewModel.currentTabAccountIdWIN)
        }
        if (TkConfig.debugMode.value) {
            builder.addMenu(R.string.menu_debug, TPIcons.debugMenu) { // デバッグ
                ShowCommonDebugMenuPresenter(f).showDebugMenu(data)
            }
        }
        val dialog = builder.create()
        dialog.show()
        // The dialog is stored only after it is shown, replacing whatever dialog the delegate held
        // before.
        f.listsFragmentDelegate.currentDialog = dialog
    }
}
