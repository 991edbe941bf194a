/*
 * Lets the user add a Twitter user to one of their lists or remove them from one, using list data
 * and per-user memberships cached on the view model's list info. addListMember loads the user's
 * lists and the ids of lists holding the user, but only when they are not already cached. It then
 * shows a menu where each list is marked by whether it already contains the user. Picking a list
 * either adds the user or asks before removing them. After each add or remove, the cache is
 * updated so the next menu reflects the change without reloading.
 */
package com.fennoria.pf_tw.timeline.presenter

import android.widget.Toast
import com.fennoria.core_tw.ListInfoForTwitter
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_tw.timeline.TwitterFragmentViewModel
import com.fennoria.pf_tw.timeline.usecase.RemoveListMemberUseCase
import com.fennoria.pf_tw.timeline.usecase.TwAddListMemberUseCase
import com.fennoria.pf_tw.timeline.usecase.TwListLoadUseCaseForAddToList
import com.fennoria.pf_tw.timeline.usecase.UserListOwnershipsLoadUseCase
import com.fennoria.pf_tw.tw_list_edit_dialog.TwListEditDialogFragment
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.util.ProgressDialogSupport
import twitter4j.User
import twitter4j.UserList
import com.fennoria.common.R as CommonR

class TwListMemberPresenter(
    private val f: PagerFragmentImpl,
    private val twitterFragmentViewModel: TwitterFragmentViewModel
) {

    private val logger = f.logger

    /**
     * Read through the view model on every access, so all calls in this presenter share one cache
     * that outlives a single dialog.
     */
    private val mListInfo: ListInfoForTwitter
        get() = twitterFragmentViewModel.twitterListInfo

    // ユーザーがすでにリストに含まれているか
    private fun isAlreadyOwnedUser(ownedListIds: LongArray, listId: Long): Boolean {
        // Linear scan of the cached id array; the menu calls it once per list to pick the icon and
        // again when an entry is tapped.
        return ownedListIds.contains(listId)
    }

    // リストメンバー削除
    private suspend fun removeListMemberAsync(listId: Long, userId: Long) {
        logger.dd { "listId[$listId], userId[$userId]" }

        val rlmuc = RemoveListMemberUseCase(f, listId, userId)
        // A null result ends the call early, so no toast is shown, no notification is sent and the
        // cache is left unchanged.
        val list = rlmuc.startAsync() ?: return

        logger.dd { "[${list.memberCount}]" }
        // Without a context only the toast is skipped; the notification and cache updates below
        // still run.
        f.safeGetContext()?.let { context ->
            Toast.makeText(context, R.string.list_member_destroyed, Toast.LENGTH_SHORT).show()
        }

        // リストメンバー削除を通知
        f.mainActivityViewModel.listMemberRemoved.call(userId.toString())

        // Dropping the membership first means the next menu shows this list without the check
        // icon; the returned list replaces the cached entry, for example with its new member
        // count.
        mListInfo.removeLastLoadedMembershipsOf(userId, listId)
        mListInfo.replaceLastLoadedList(list)

        // 未読カウントを更新する
        f.mainActivityViewModel.unreadCountUpdated.call()
    }

    private fun showListSelectAndAddListMemberMenu(
        user: User,
        list: List<UserList>?,
        ownedListIds: LongArray?
    ) {
        val activity = f.activity ?: return
        logger.dd { "lists[${list!!.size}], user[${user.screenName}][${user.id}], owned ids[${ownedListIds?.size}]" }

        // Without a membership array the menu cannot mark lists, so no dialog is shown.
        ownedListIds ?: return

        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle("@${user.screenName}")

        // リスト選択
        builder.addMenu(MenuIcon(TPIcons.property.icon), R.string.select_list_to_add_the_member) {}
        list!!.forEach {
            val color = when {
                it.isPublic -> TPColor.ICON_DEFAULT_COLOR
                else -> TPColor.COLOR_RED1 // Private list
            }
            val listIcon = MenuIcon(
                when {
                    isAlreadyOwnedUser(ownedListIds, it.id) -> TPIcons.checkIcon
                    else -> TPIcons.listIcon
                },
                color,
            )
            // Non-public lists get a prefix before the name, and the member count in parentheses
            // comes from the cached list, e.g. "friends (12)".
            val title = (if (it.isPublic) "" else "\uD83D\uDD12") + "${it.name} (${it.memberCount})"
            builder.addMenu(listIcon, title) {
                // The check reads the same array captured when the menu was built, so a tap acts
                // on the state the user saw.
                if (isAlreadyOwnedUser(ownedListIds, it.id)) {
                    showRemoveListMemberConfirmDialog(it, user)
                } else {
                    f.coroutineTarget.launch {
                        addListMemberAsync(it.id, user.id)
                    }
                }
            }
        }

        builder.setPositiveButton(R.string.menu_create_list) {
            TwListEditDialogFragment.show(f, f.tabAccountIdWIN, null) { newListId, newListName ->
                twitterFragmentViewModel.onTwitterListCreatedForAddMember(
                    newListId?.toString(),
                    newListName,
                    f,
                )
            }
            // 追加対象のユーザーを保存
            mListInfo.userIdForAddList = user.id
        }
        builder.setNegativeButton(CommonR.string.common_cancel)
        builder.create().show()
    }

    private fun showRemoveListMemberConfirmDialog(list: UserList, user: User) {
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()

        // ユーザー登録削除確認ダイアログを表示する
        val message = f.getString(R.string.remove_from_list_confirm, user.screenName, list.name)
        builder.setMessage(message)
        builder.setPositiveButton(CommonR.string.common_yes) {
            f.coroutineTarget.launch {
                // Removal runs in the fragment's coroutine scope, so the dialog closes without
                // waiting for the network call.
                removeListMemberAsync(list.id, user.id)
            }
        }
        builder.setNegativeButton(CommonR.string.common_cancel, null)
        builder.show()
    }

    /**
     * リストメンバー追加
     */
    fun addListMember(user: User?) {
        // リスト一覧表示
        logger.dd { "" }
        user ?: return

        f.coroutineTarget.launch {
            val progress = ProgressDialogSupport()
            // Without a context the coroutine stops before any progress dialog is shown.
            val context = f.safeGetContext() ?: return@launch
            try {
                // リスト一覧
                if (mListInfo.lastLoadedList == null) {
                    logger.dd { "リスト一覧を取得する" }
                    progress.showOrSetMessage(context, "Loading lists...")

                    val list = TwListLoadUseCaseForAddToList(f).loadAsync() ?: return@launch
                    // sort list
                    list.sortWith { list1: UserList, list2: UserList -> list2.compareTo(list1) }

                    // save list
                    mListInfo.lastLoadedList = ArrayList(list.size)
                    mListInfo.lastLoadedList!!.addAll(list)
                }

                // ユーザーIDが含まれているリスト一覧
                logger.dd { "該当ユーザーが含まれているリスト一覧を取得する" }
                // Expired memberships are cleared first, so a stale entry triggers a reload below
                // instead of being reused.
                mListInfo.clearLastMembershipsLoadedTimeIfExpired()
                if (mListInfo.lastLoadedMembershipsOf[user.id] == null) {
                    logger.dd { "該当ユーザーが含まれているリスト一覧を取得する" }
                    progress.showOrSetMessage(context, "Loading ownerships...")

                    // A null result ends the coroutine; the finally block still closes the
                    // progress dialog.
                    val ownedListIds = UserListOwnershipsLoadUseCase(f.pagerFragmentViewModel, user).loadAsync()
                        ?: return@launch

                    mListInfo.setLastLoadedMembershipsOf(user.id, ownedListIds)
                }
            } finally {
                // Runs on every exit, including the early returns inside try, so the progress
                // dialog never stays open.
                progress.close()
            }

            // リスト選択ダイアログ表示
            logger.dd { "リスト一覧および該当ユーザーが含まれているリスト一覧があるので表示する" }
            // Both values are read back from the cache, so data loaded now and data cached earlier
            // follow the same path.
            showListSelectAndAddListMemberMenu(
                user,
                mListInfo.lastLoadedList,
                mListInfo.lastLoadedMembershipsOf[user.id]
            )
        }
    }

    suspend fun addListMemberAsync(listId: Long, userId: Long) {
        logger.dd { "listId[$listId], userId[$userId]" }

        val talmuc = TwAddListMemberUseCase(f, listId, userId)
        val list = talmuc.startAsync() ?: return

        logger.dd { "[${list.memberCount}]" }
        f.safeGetContext()?.let { context ->
            Toast.makeText(context, R.string.list_member_added, Toast.LENGTH_SHORT).show()
        }

        // Mirrors the removal: the membership is recorded so the list shows a check icon next
        // time, and the cached list is replaced with the one returned by the add.
        mListInfo.addLastLoadedMembershipsOf(userId, listId)
        mListInfo.replaceLastLoadedList(list)

        // 未読カウントを更新する
        f.mainActivityViewModel.unreadCountUpdated.call()
    }

    fun confirmRemoveListMember(user: User?) {
        user ?: return
        val activity = f.activity ?: return

        // ユーザー登録削除確認ダイアログを表示する
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle("@${user.screenName}")
        builder.setMessage(R.string.destroy_from_list_confirm_message)
        builder.setPositiveButton(CommonR.string.common_ok) {
            // When another job is already running, that call shows a toast and the removal is
            // skipped.
            if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
                return@setPositiveButton
            }

            // リスト取り消し
            val listId = f.paneInfo.param.listIdAsLong
            f.coroutineTarget.launch {
                removeListMemberAsync(listId, user.id)
            }
        }
        builder.setNegativeButton(CommonR.string.common_cancel, null)
        builder.show()
    }
}
