/*
 * Builds the dialogs that add a Twitter user to the account's lists or remove them from a list,
 * using list data cached on the fragment `f`. `addToList` picks one of three paths. If no lists
 * are cached it starts `ListLoadTaskForAddToList`; if the user's memberships are not cached it
 * starts `UserListOwnershipsLoadTask`; otherwise it shows the picker straight away. In the picker,
 * lists that already hold the user are checked, and tapping one asks to remove the user. Any other
 * list starts an add task. Every add or remove runs as a `CommonUserListActionTask` that is stored
 * in `f.currentTask`.
 */
package com.fennoria.timeline_fragment.timeline.usecase

import android.widget.Toast

import c.b.a.a.a.a_2

import com.fennoria.domain.MenuAction
import com.fennoria.core.bridge.CoreActivityProvider
import com.fennoria.domain.TPColor
import com.fennoria.timeline_fragment.MyFragmentImpl
import com.fennoria.timeline_fragment.R

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog

import twitter4j.User
import twitter4j.UserList

class ListUseCase(val f: MyFragmentImpl) {

    /**
     * Linear scan of the membership ids; an empty array gives false.
     */
    private fun isAlreadyOwnedUser(ownershipedListIds: LongArray, listId: Long): Boolean {
        return ownershipedListIds.any { it == listId }
    }

    /**
     * Returns without showing anything when the fragment has no activity, or when no membership
     * ids are given (after logging the counts).
     */
    private fun showListSelectAndAddUserMenu(
        allLists: List<UserList>?,
        targetUser: User,
        ownershipedListIds: LongArray?
    ) {
        val activity = f.activity ?: return

        val lists = allLists!!
        MyLog.dd("lists[" + lists.size + "], user[" + targetUser.screenName + "][" + targetUser.id + "], owned ids[" + ownershipedListIds?.size + "]")

        if (ownershipedListIds == null) {
            return
        }

        val builder = f.iconProvider.createIconAlertDialogBuilder(activity)

        builder.setTitle("@" + targetUser.screenName)
        // The first row only carries the prompt; its click handler does nothing.
        builder.addMenu(R.string.select_list_to_add_the_member, a_2.INFO) {}
        for (item in lists) {
            // Public lists use the default icon color; non-public ones use red and also get a
            // fixed text prefix before the name.
            val color: TPColor = if (item.isPublic) {
                TPColor.ICON_DEFAULT_COLOR
            } else {
                com.fennoria.domain.TPColor.COLOR_RED1
            }
            var icon: a_2 = a_2.NUMBERED_LIST
            // Example: with membership ids [10, 20], list 20 gets the CHECK icon and list 30 keeps
            // NUMBERED_LIST.
            if (isAlreadyOwnedUser(ownershipedListIds, item.id)) {
                icon = a_2.CHECK
            }
            builder.addMenu(
                (if (item.isPublic) "" else "\uD83D\uDD12") + item.name + " (" + item.memberCount + ")",
                icon,
                color
            ) {
                // The check reuses the array captured when the menu was built. A checked list
                // leads to the remove confirmation; any other list starts an AddToList task right
                // away.
                if (isAlreadyOwnedUser(ownershipedListIds, item.id)) {
                    showRemoveFromListConfirmDialog(item, targetUser)
                } else {
                    val task = CommonUserListActionTask(f, item.id, targetUser.id, MenuAction.AddToList)
                    task.parallelExecute()
                    f.currentTask = task
                }
            }
        }
        builder.setPositiveButton(R.string.menu_create_list) {
            // リスト作成画面に遷移
            val createListIntent = CoreActivityProvider.createListEditActivityIntent(activity, -1)
            createListIntent.putExtra("ACCOUNT_ID", f.paneInfo.accountId.value) // 操作ユーザー
            // The list edit screen is opened for a result with request code 207, and -1 is passed
            // as its list id.
            f.startActivityForResult(createListIntent, 207)

            // 追加対象のユーザーIDを記録しておく
            f.mUserIdForAddList = targetUser.id
        }
        builder.setNegativeButton(R.string.common_cancel, null)
        builder.create().show()
    }

    /**
     * A yes answer starts a DestroyFromList task for this list and user and makes it the
     * fragment's current task; cancel only closes the dialog.
     */
    private fun showRemoveFromListConfirmDialog(targetList: UserList, targetUser: User) {
        val activity = f.activity
        val builder = MyAlertDialog.Builder(activity)
        builder.setMessage(
            f.getString(
                R.string.remove_from_list_confirm,
                targetUser.screenName,
                targetList.name
            )
        )
        builder.setPositiveButton(R.string.common_yes) { _, _ ->
            val task = CommonUserListActionTask(
                f,
                targetList.id,
                targetUser.id,
                MenuAction.DestroyFromList
            )
            task.parallelExecute()
            f.currentTask = task
        }
        builder.setNegativeButton(R.string.common_cancel, null)
        builder.show()
    }

    /**
     * A null user does nothing.
     */
    fun addToList(targetUser: User?) {
        MyLog.dd("")

        // リスト追加選択ダイアログを出す
        if (targetUser == null) {
            return
        }

        // With no cached lists, the loading task takes over; nothing else happens in this call.
        if (f.mLastLoadedList == null) {
            MyLog.dd("リスト一覧を取得する")
            ListLoadTaskForAddToList(f, targetUser).parallelExecute()
        } else {
            // Lists are cached but memberships are not, so it only warns and shows no dialog.
            if (f.mLastLoadedMembershipsOf == null) {
                MyLog.ww("mLastLoadedMembershipsOf is null")
                return
            }

            // 期限判定
            MyLog.dd("time[" + f.mLastMembershipsLoadedTime + "], [" + System.currentTimeMillis() + "]")
            // The expiry window is 5*60*1000 = 300000 ms. Example: loaded at 1,000,000 and checked
            // at 1,300,001, `a()` is called on the cache and the load time is set to -1.
            if (f.mLastMembershipsLoadedTime + 5 * 60 * 1000 < System.currentTimeMillis()) {
                MyLog.dd(" clear lastLoadedMembershipsOf")

                f.mLastLoadedMembershipsOf!!.a()
                f.mLastMembershipsLoadedTime = -1
            }

            // ユーザーが属しているリスト一覧がすでに取得できているか
            val ownershipedListIds = f.mLastLoadedMembershipsOf!!.b(targetUser.id) as LongArray?
            if (ownershipedListIds == null) {
                // データなし
                MyLog.dd("該当ユーザーが含まれているリスト一覧を取得する")

                // When `b()` gives no array for this user, their memberships are fetched; unlike
                // the add and remove tasks, this task is not stored as `currentTask`.
                val task = UserListOwnershipsLoadTask(f, targetUser)
                task.parallelExecute()
            } else {
                MyLog.dd("リスト一覧および該当ユーザーが含まれているリスト一覧があるので表示する")
                showListSelectAndAddUserMenu(f.mLastLoadedList, targetUser, ownershipedListIds)
            }
        }
    }

    /**
     * Removes the user from the list this pane shows, so the pane must carry a numeric LIST_ID
     * param.
     */
    fun confirmDestroyFromList(targetUser: User?) {
        if (targetUser == null) {
            return
        }
        MyAlertDialog.Builder(f.activity)
            .setTitle("@" + targetUser.screenName)
            .setMessage(R.string.destroy_from_list_confirm_message)
            .setPositiveButton(R.string.common_ok) { _, _ ->
                if (f.isCurrentJobRunning) {
                    // Only one task at a time: while a job runs, the OK button shows a toast and
                    // starts nothing.
                    Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }

                val lid = f.paneInfo.getParam("LIST_ID")!!.toLong()
                val task = CommonUserListActionTask(
                    f,
                    lid,
                    targetUser.id,
                    MenuAction.DestroyFromList
                )
                task.parallelExecute()
                f.currentTask = task
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /**
     * Does nothing while the membership cache is null; if `b()` has no entry for the user, the
     * private overload returns without a dialog.
     */
    fun showListSelectAndAddUserMenu(targetUser: User) {
        if (f.mLastLoadedMembershipsOf != null) {
            showListSelectAndAddUserMenu(
                f.mLastLoadedList,
                targetUser,
                f.mLastLoadedMembershipsOf!!.b(targetUser.id) as LongArray?
            )
        }
    }
}
