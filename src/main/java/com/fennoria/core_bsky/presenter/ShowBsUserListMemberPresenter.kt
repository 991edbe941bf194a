/*
 * Shows the members of a list in a selectable dialog, lets the user open a member's timeline, and
 * removes members after a confirmation. showListMember loads every page through getListMember
 * under a progress dialog, then builds the member dialog and keeps it in mDialog. A member's
 * sub-menu leads to confirmToDeleteUserFromList and then deleteFromList, which dismisses mDialog
 * and calls showListMember again so the dialog is rebuilt from freshly loaded data. Because
 * mDialog is assigned only after a successful load, deletion is reachable only from a dialog that
 * showListMember has opened.
 */
package com.fennoria.core_bsky.presenter

import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.dialog.ScreenNameSelectDialogAdapter
import com.fennoria.core.presenter.ShowUserWrapsDialogPresenter
import com.fennoria.core_bsky.repository.BsGetListRepository
import com.fennoria.core_bsky.toUserWrap
import com.fennoria.core_bsky.usecase.BsDeleteListMemberUseCase
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.ui.MyAlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileView
import work.socialhub.kbsky.model.app.bsky.graph.GraphDefsListItemView
import work.socialhub.kbsky.model.app.bsky.graph.GraphDefsListView

class ShowBsUserListMemberPresenter(
    private val tp: FennoRiaInterface,
    private val tabAccountIdWIN: AccountIdWIN,
) {
    /**
     * Assigned only in showListMember after a load that returned list details; deleteFromList
     * dismisses it, so reading it before the first successful load would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var mDialog: MyAlertDialog
    val logger = tp.logger

    private fun confirmToDeleteUserFromList(listUri: String, view: ActorDefsProfileView, listItemUri: String) {
        val builder = tp.createIconAlertDialogBuilderFromIconProvider()
        // Falls back to the handle when the member has no display name.
        builder.setTitle(view.displayName ?: view.handle)
        builder.setMessage(R.string.destroy_from_list_confirm_message)
        builder.setPositiveButton(R.string.common_delete) {
            deleteFromList(listUri, view, listItemUri)
        }
        builder.setNegativeButton(com.fennoria.common.R.string.common_cancel, null)
        builder.show()
    }

    /**
     * listUri is only used to reload the list afterwards; the member is removed through
     * listItemUri, the URI of the list-item record rather than the user's DID.
     */
    private fun deleteFromList(listUri: String, view: ActorDefsProfileView, listItemUri: String) {
        tp.lifecycleScope.launch {
            logger.dd { "start" }

            CoroutineUtil.progressDialog(tp, "Deleting...") {
                BsDeleteListMemberUseCase(
                    tabAccountIdWIN,
                    logger,
                    listItemUri
                ).startAsync()
            }
            logger.dd { "end" }
            tp.showSnackbarWithLauncherIcon("Deleted from list")
            // The old dialog is closed before the reload because showListMember opens a new dialog
            // and replaces mDialog.
            mDialog.dismiss()
            this@ShowBsUserListMemberPresenter.showListMember(listUri)
        }
    }

    internal suspend fun getListMember(listUri: String): Pair<GraphDefsListView?, List<GraphDefsListItemView>> {
        var listView: GraphDefsListView? = null
        val entryList = mutableListOf<GraphDefsListItemView>()
        try {
            var cursor: String? = null
            // The range 0..10 is inclusive, so at most 11 requests of 100 entries are made, which
            // is 1100 members. Longer lists are cut off silently.
            for (tryIndex in 0..10) {
                logger.dd { "getListMember: try[$tryIndex]" }
                val result = BsGetListRepository(tabAccountIdWIN, logger).loadAsync(listUri, 100, cursor)

                logger.dd { "getListMember: try[$tryIndex] -> result[${result.items.size}], nextCursor[${result.cursor}]" }
                // The list details are taken from the first page only; later pages only add
                // entries.
                if (listView == null) {
                    listView = result.list
                }
                result.items?.forEach {
                    entryList.add(it)
                }
                // A null cursor means there are no more pages and ends the loop. Otherwise the
                // cursor is passed to the next request.
                cursor = result.cursor ?: break
            }
        } catch (e: Exception) {
            logger.ee("${e.message}")
            // When some entries were already loaded, the catch falls through and returns them
            // together with whatever listView was set, so a partial list is still shown.
            if (entryList.isEmpty()) {
                // 1件も取得できなかった場合は、失敗とする。
                // 途中でキャンセルされて1件も取得できていない場合も同様。
                return Pair(null, entryList)
            }
        }
        return Pair(listView, entryList)
    }

    private fun showSubMenu(item: GraphDefsListItemView, listView: GraphDefsListView) {
        val builder = tp.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(item.subject.displayName ?: item.subject.handle)

        builder.addMenu(
            item.subject.avatar?.let {
                MenuIcon(it, TPConfig.useRoundedThumbnail.value)
            } ?: MenuIcon(
                TPIcons.user,
            ),
            R.string.browser_long_click_menu_open
        ) {
            LaunchBsMainActivityPresenter(tp, tabAccountIdWIN)
                .showUserTimeline(
                    item.subject.did,
                    item.subject.toUserWrap.fullAcctAsScreenNameWIN(InstanceName.bsky_social),
                    true
                )
        }
        builder.addMenu(
            MenuIcon(TPIcons.delete),
            R.string.menu_delete_list_member
        ) {
            // listView.uri is passed so the member dialog can be reloaded after the deletion, and
            // item.uri identifies the record to delete.
            confirmToDeleteUserFromList(listView.uri, item.subject, item.uri)
        }
        builder.setPositiveButton(com.fennoria.common.R.string.common_cancel, null)
        builder.show()
    }

    fun showListMember(listUri: String) {
        tp.lifecycleScope.launch {
            val pair = CoroutineUtil.progressDialog(tp, "Loading...") {
                getListMember(listUri)
            }
            val listView = pair.first
            val entryList = pair.second
            // A null listView covers both a failed first request and a response without list
            // details. In either case no dialog is shown.
            if (listView == null) {
                tp.showSnackbarWithLauncherIcon("Failed to get list")
                return@launch
            }

            val screenNameDialog = ShowUserWrapsDialogPresenter(tp)
            val list = entryList
                .map {
                    it.subject.toUserWrap
                }
            mDialog = screenNameDialog.showDialog(
                list,
                listView.name,
                IconWithColor(TPIcons.listIcon),
                ScreenNameSelectDialogAdapter.RightSubMenuIconOption(
                    IconWithColor(TPIcons.subMenuIcon)
                ) { userInfo ->
                    val item = entryList.firstOrNull { it.subject.did == userInfo.userId }
                    if (item != null) {
                        // listView is non-null here because of the earlier return, so the sub-menu
                        // can rely on its uri.
                        showSubMenu(item, listView)
                    } else {
                        logger.ee("member not found: ${userInfo.userId}")
                    }
                },
            ) { user ->
                LaunchBsMainActivityPresenter(tp, tabAccountIdWIN)
                    .showUserTimeline(
                        user.id,
                        ScreenNameWIN.of(user.screenName, InstanceName.bsky_social.rawValue),
                        true
                    )
            }
        }
    }
}
