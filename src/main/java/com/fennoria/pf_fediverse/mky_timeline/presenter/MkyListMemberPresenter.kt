/*
 * Shows dialogs for adding a Misskey user to the account's lists or taking them out, and runs the
 * matching use cases in the fragment's coroutine scope. The list cache is shared through the view
 * model. addListMember loads the lists on first use and works out which of them already hold the
 * user. It then opens a menu: rows that hold the user lead to a removal confirmation, and the
 * other rows call addListMemberAsync. Both the add and remove paths refresh the cached memberships
 * and lists, then signal an unread-count update. confirmRemoveListMember removes the user from the
 * list that the current pane shows.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import android.widget.Toast
import com.fennoria.core_fediverse.ListInfoForMisskey
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_fediverse.mky_list_edit_dialog.MkyListEditDialogFragment
import com.fennoria.pf_fediverse.mky_timeline.MisskeyFragmentViewModel
import com.fennoria.pf_fediverse.mky_timeline.usecase.MkyAddListMemberUseCase
import com.fennoria.pf_fediverse.mky_timeline.usecase.MkyListLoadUseCaseForAddToList
import com.fennoria.pf_fediverse.mky_timeline.usecase.MkyRemoveListMemberUseCase
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport
import misskey4j.entity.List
import misskey4j.entity.User

class MkyListMemberPresenter(
    private val f: PagerFragmentImpl,
    private val misskeyFragmentViewModel: MisskeyFragmentViewModel
) {
    private val logger: MyLogger = f.logger

    /**
     * Read from the view model on every access, so each call sees the cache shared with other code
     * that holds the same view model.
     */
    private val mListInfo: ListInfoForMisskey
        get() = misskeyFragmentViewModel.misskeyListInfo


    /**
     * Linear scan over list ids. For example, ownerIds ["a","b"] with targetId "b" gives true, and
     * an empty array always gives false.
     */
    private fun isAlreadyOwnedUser(ownerIds: Array<String>, targetId: String): Boolean {
        ownerIds.forEach { ownerId ->
            if (ownerId == targetId) {
                return true
            }
        }
        return false
    }

    /**
     * A null result from the use case returns early, so no toast, notification or cache change
     * happens on failure.
     */
    private suspend fun removeListMemberAsync(listId: String, userId: String) {
        logger.dd { "listId[$listId], userId[$userId]" }

        // リストメンバーからの削除を実行
        val mrlmuc = MkyRemoveListMemberUseCase(f.pagerFragmentViewModel, listId, userId)
        val list = mrlmuc.startAsync() ?: return

        logger.dd { "removed, list[$list]" }

        // delete 成功のメッセージ表示
        f.safeGetContext()?.let { context ->
            Toast.makeText(context, R.string.list_member_destroyed, Toast.LENGTH_SHORT).show()
        }

        // メンバー除去を通知
        f.mainActivityViewModel.listMemberRemoved.call(userId)

        // 自分の所属リスト一覧から削除
        mListInfo.removeLastLoadedMembershipsOf(userId, listId)
        // Swaps in the list the server returned, so its userIds reflect the removal. addListMember
        // later derives memberships from those userIds.
        mListInfo.replaceLastLoadedList(list)

        // Signalled only after both cache updates above have been made.
        f.mainActivityViewModel.unreadCountUpdated.call()
    }

    /**
     * Expects a non-null list; the !! below throws otherwise. ownerIds is a snapshot taken when
     * the menu is built and is not refreshed while the dialog is open.
     */
    private fun showListSelectAndAddListMemberMenu(
        user: User,
        list: kotlin.collections.List<misskey4j.entity.List>?,
        ownerIds: Array<String>
    ) {
        val activity = f.activity ?: return
        logger.dd { "lists[${list!!.size}], user[${user.getScreenNameWithHost()}][${user.id}], owned ids[${ownerIds.size}]" }


        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        // A header row whose click handler does nothing.
        builder.addMenu(MenuIcon(TPIcons.property.icon), R.string.select_list_to_add_the_member) {}

        // クリックした場合
        list!!.forEach { item ->
            builder.addMenu(
                MenuIcon(
                    if (isAlreadyOwnedUser(ownerIds, item.id)) {
                        TPIcons.checkIcon
                    } else {
                        TPIcons.listIcon
                    },
                    TPColor.ICON_DEFAULT_COLOR
                ),
                item.name,
            ) {
                if (isAlreadyOwnedUser(ownerIds, item.id)) {
                    // すでに所属している場合は、除去確認
                    showRemoveListMemberConfirmDialog(item, user)
                } else {
                    // リストに所属していないので追加処理（リストへの追加を実行）
                    f.coroutineTarget.launch {
                        addListMemberAsync(item.id, user.id)
                    }
                }
            }
        }
        // クリックした場合（新規作成の場合）
        builder.setPositiveButton(R.string.menu_create_list) {
            // The callback receives the new list's id and name and passes them to the view model
            // along with the fragment.
            MkyListEditDialogFragment.show(f, null, f.tabAccountIdWIN) { listId, listName ->
                misskeyFragmentViewModel.onMisskeyListCreatedForAddMember(listId, listName, f)
            }

            // 自動追加予定のユーザーを保持したうえで
            mListInfo.userIdForAddList = user.id
        }
        builder.setNegativeButton(com.fennoria.common.R.string.common_cancel)
        val screenName = user.getScreenNameWithHost()
        // The account id is built relative to the instance of this tab's account.
        val accountIdWIN = user.toScreenNameWIN(f.tabAccountIdWIN.instanceName)
        FragmentUtil.createDialogWithAccountColorAndIcon(
            builder,
            "@$screenName",
            accountIdWIN,
            ServiceType.Misskey,
            f,
        )
    }

    private fun showRemoveListMemberConfirmDialog(
        list: misskey4j.entity.List,
        item: User
    ) {
        val activity = f.activity ?: return

        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setMessage(
            f.getString(
                R.string.remove_from_list_confirm,
                item.getScreenNameWithHost(),
                list.name
            )
        )
        // Removal runs only when Yes is pressed; cancel just dismisses the dialog.
        builder.setPositiveButton(com.fennoria.common.R.string.common_yes) {
            f.coroutineTarget.launch {
                removeListMemberAsync(list.id, item.id)
            }
        }
        builder.setNegativeButton(com.fennoria.common.R.string.common_cancel, null)
        val screenName = item.getScreenNameWithHost()
        val accountIdWIN = item.toScreenNameWIN(f.tabAccountIdWIN.instanceName)
        FragmentUtil.createDialogWithAccountColorAndIcon(
            builder,
            "@$screenName",
            accountIdWIN,
            ServiceType.Misskey,
            f,
        )
    }

    /**
     * リストに追加／除去メニューを表示する
     */
    fun addListMember(user: User?) {
        logger.dd { "" }
        // A null user does nothing.
        user ?: return

        f.coroutineTarget.launch {
            // The progress dialog is only shown while lists are fetched. The finally block closes
            // it on every path, including the early returns.
            val task = ProgressDialogSupport()
            // Without a context nothing is loaded or shown.
            val context = f.safeGetContext() ?: return@launch
            try {
                // フォロー済みかを確認するため、まずはリスト一覧をロードする
                // リスト一覧が取得済みかどうかを確認
                logger.dd { "フォロー済みか確認する" }
                // Lists are fetched only once. Later add and remove calls keep the cached copy
                // current through replaceLastLoadedList.
                if (mListInfo.lastLoadedList == null) {
                    logger.dd { "リスト一覧を取得する" }
                    task.showOrSetMessage(context, "Loading lists...")

                    // リスト一覧を取得
                    val result = MkyListLoadUseCaseForAddToList(f.pagerFragmentViewModel).loadAsync()
                        ?: return@launch
                    // Copies the result into a new ArrayList sized to match it.
                    mListInfo.lastLoadedList = ArrayList<misskey4j.entity.List>(result.size)
                    mListInfo.lastLoadedList!!.addAll(result)
                }

                // 指定ユーザーが含まれるリスト一覧を取得する
                logger.dd { "該当ユーザーが含まれているリスト一覧を取得する" }
                mListInfo.clearLastMembershipsLoadedTimeIfExpired()
                // Memberships are computed locally from the cached lists' userIds. For example,
                // lists A(userIds [u1,u2]) and B([u3]) with user u1 give ["A"]; with no cached
                // lists the result is empty.
                val result =
                    mListInfo.lastLoadedList?.filter { it.userIds.contains(user.id) }.orEmpty().map { it.id }.toTypedArray()
                // Stored under the user's id and read back when the menu is built below.
                mListInfo.setLastLoadedMembershipsOf(user.id, result)
            } finally {
                task.close()
            }

            // リスト一覧が取れたので表示
            logger.dd { "リスト一覧および該当ユーザーが含まれているリスト一覧があるので表示する" }
            // Runs after finally, so the progress dialog is already closed when the menu appears.
            showListSelectAndAddListMemberMenu(
                user,
                mListInfo.lastLoadedList,
                mListInfo.lastLoadedMembershipsOf[user.id] ?: emptyArray()
            )
        }
    }

    /**
     * Mirrors removeListMemberAsync but sends no member-removed notification. A null use-case
     * result leaves the cache unchanged.
     */
    suspend fun addListMemberAsync(listId: String, userId: String) {
        logger.dd { "listId[$listId], userId[$userId]" }

        // リストメンバーの追加を実行
        val malmuc = MkyAddListMemberUseCase(f.pagerFragmentViewModel, listId, userId)
        val list = malmuc.startAsync() ?: return

        logger.dd { "[${list.name}]" }
        // Without a context only the toast is skipped. The membership cache is still updated.
        f.safeGetContext()?.let { context ->
            Toast.makeText(context, R.string.list_member_added, Toast.LENGTH_SHORT).show()
        }

        // Misskey での自分の所属リストに追加
        mListInfo.addLastLoadedMembershipsOf(userId, listId)
        // Replaces the cached list with the server's copy so its userIds include the new member.
        mListInfo.replaceLastLoadedList(list)
        f.mainActivityViewModel.unreadCountUpdated.call()
    }


    /**
     * リストメンバー除去の確認ダイアログを表示する.
     */
    fun confirmRemoveListMember(user: User?) {
        user ?: return

        // Without an activity no dialog can be built, so nothing happens.
        val activity = f.activity ?: return

        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setMessage(R.string.destroy_from_list_confirm_message)
        builder.setPositiveButton(com.fennoria.common.R.string.common_ok) {
            // When a job is already running the helper returns true and the click does nothing
            // further.
            if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
                return@setPositiveButton
            }

            // The list id comes from the current pane's parameters and is read when OK is clicked,
            // so the removal targets the list that this pane shows.
            val listIdAsString = f.paneInfo.param.listIdAsString
            f.coroutineTarget.launch {
                removeListMemberAsync(listIdAsString, user.id)
            }
        }
        builder.setNegativeButton(com.fennoria.common.R.string.common_cancel, null)
        val screenName = user.getScreenNameWithHost()
        val accountIdWIN = user.toScreenNameWIN(f.tabAccountIdWIN.instanceName)
        FragmentUtil.createDialogWithAccountColorAndIcon(
            builder,
            "@$screenName",
            accountIdWIN,
            ServiceType.Misskey,
            f,
        )
    }
}
