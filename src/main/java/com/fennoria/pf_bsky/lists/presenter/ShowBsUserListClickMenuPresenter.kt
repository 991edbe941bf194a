package com.fennoria.pf_bsky.lists.presenter

import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core_bsky.presenter.LaunchBsMainActivityPresenter
import com.fennoria.core_bsky.presenter.ShowBsUserListMemberPresenter
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_bsky.list_edit_dialog.BsListEditDialogFragment
import com.fennoria.pf_bsky.lists.BsListsFragment
import com.fennoria.public_resource.R
import work.socialhub.kbsky.model.app.bsky.graph.GraphDefsListView

/**
 * The long-tap menu of one list on the Bluesky lists tab: view it, show its members, edit it (the
 * tab reloads after the edit), or add it to a home tab — the items the list tab's own menu and the
 * other services' lists tabs offer.
 */
class ShowBsUserListClickMenuPresenter(private val f: BsListsFragment) {
    private val logger = f.logger

    fun showMenu(list: GraphDefsListView) {
        logger.dd { "[${list.name}]" }
        val activity = f.fennoRiaActivity ?: return
        val listUri = list.uri ?: return

        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(list.name)

        // 閲覧
        builder.addMenu(MenuIcon(TPIcons.listsView), list.name ?: "") {
            LaunchBsMainActivityPresenter(activity, f.tabAccountIdWIN).showUserList(list)
        }

        // リストメンバー表示
        builder.addMenuByAction(MenuActionType.ShowListMember) {
            ShowBsUserListMemberPresenter(activity, f.tabAccountIdWIN).showListMember(listUri)
        }

        // 編集
        builder.addMenu(MenuIcon(TPIcons.editList), R.string.menu_list_edit) {
            BsListEditDialogFragment.show(f, listUri, f.tabAccountIdWIN) { _, _ ->
                f.doReload()
            }
        }

        // このリストをタブに追加
        builder.addMenuByAction(MenuActionType.AddListToHomeTab) {
            val addHomeTabUseCase = activity.mainUseCaseProvider.getAddHomeTabUseCase(activity)
            addHomeTabUseCase.addBsListToHome(listUri, list.name ?: "", AccountIdWIN.DEFAULT, f.tabAccountIdWIN)
        }

        builder.create().show()
    }
}
