/*
 * Adds a Misskey user to, or removes them from, the account's lists from a timeline fragment.
 * addListMember loads the lists if none are cached and finds which ones already hold the user. It
 * then opens a menu where each list either adds the user at once or, if they are already a member,
 * asks to confirm removal. Adding and removing run as coroutines through use cases; on success
 * they show a toast, update the cached memberships and lists in the view model's
 * ListInfoForMisskey, and fire unreadCountUpdated. confirmRemoveListMember instead removes the
 * user from the list shown in the current pane.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import android.widget.Toast

import com.fennoria.core.ListInfoForMisskey
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mky_timeline_fragment.MisskeyFragmentViewModel
import com.fennoria.pf_mky_timeline_fragment.usecase.MkyAddListMemberUseCase
import com.fennoria.pf_mky_timeline_fragment.usecase.MkyListLoadUseCaseForAddToList
import com.fennoria.pf_mky_timeline_fragment.usecase.MkyRemoveListMemberUseCase
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.util.FragmentUtil
import com.fennoria.shared_core.util.safeGetContext

import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport

import misskey4j.entity.List
import misskey4j.entity.User

class MkyListMemberPresenter(
    private val f: PagerFragmentImpl,
    private val misskeyFragmentViewModel: MisskeyFragmentViewModel,
) {
    private val logger: MyLogger = f.logger
    /**
     * A getter, so each use reads the view model's current misskeyListInfo rather than one
     * captured at construction.
     */
    private val mListInfo: ListInfoForMisskey get() = misskeyFragmentViewModel.misskeyListInfo

    private suspend fun removeListMemberAsync(listId: String, userId: String) {
        logger.dd("listId[$listId], userId[$userId]")
        val mrlmuc = MkyRemoveListMemberUseCase(f, listId, userId)
        // A null result from the use case ends the method here, with no toast, event or cache
        // change.
        val list = mrlmuc.startAsync() ?: return
        logger.dd("removed, list[$list]")
        // Without a context only the toast is skipped. The cached memberships and list are still
        // updated.
        f.safeGetContext()?.let { context ->
            Toast.makeText(context, R.string.list_member_destroyed, Toast.LENGTH_SHORT).show()
        }
        // listMemberRemoved fires with the user id before the cached data is changed.
        f.mainActivityViewModel.listMemberRemoved.call(userId)

        // Keeps cached memberships in step, so a reopened menu shows this list as addable again
        // without reloading.
        mListInfo.removeLastLoadedMembershipsOf(userId, listId)
        // リスト一覧の該当リストも更新する
        mListInfo.replaceLastLoadedList(list)

        f.mainActivityViewModel.unreadCountUpdated.call()
    }

    /**
     * Unlike removal, no member-removed style event is sent; only the toast, cache updates and
     * unread signal follow success.
     */
    suspend fun addListMemberAsync(listId: String, userId: String) {
        logger.dd("listId[$listId], userId[$userId]")
        val malmuc = MkyAddListMemberUseCase(f, listId, userId)
        val list = malmuc.startAsync() ?: return
        logger.dd("[${list.name}]")
        // Like removal, a missing context skips only the toast, not the cache updates below.
        f.safeGetContext()?.let { context ->
            Toast.makeText(context, R.string.list_member_added, Toast.LENGTH_SHORT).show()
        }
        // Adds the list to the user's cached memberships, so a reopened menu shows it with the
        // check icon.
        mListInfo.addLastLoadedMembershipsOf(userId, listId)
        // リスト一覧の該当リストも更新する
        mListInfo.replaceLastLoadedList(list)

        f.mainActivityViewModel.unreadCountUpdated.call()
    }

    private fun isAlreadyOwnedUser(
        ownedIds: Array<String>,
        userId: String,
    ): Boolean {
        // Linear scan; with an empty array it returns false, so every list is offered for adding.
        return ownedIds.any { it == userId }
    }

    private fun showListSelectAndAddListMemberMenu(
        user: User,
        lists: kotlin.collections.List<List>?,
        ownedListIds: Array<String>,
    ) {
        // With the fragment detached from its activity, no menu is shown.
        val activity = f.activity ?: return
        logger.dd("lists[${lists!!.size}], user[${user.getScreenNameWithHost()}][${user.id}], owned ids[${ownedListIds.size}]")

        activity.createIconAlertDialogBuilderFromIconProvider().apply {

            // タイトル
            setTitle("@${user.getScreenNameWithHost()}")

            // リスト選択メッセージ
            addMenu(
                R.string.select_list_to_add_the_member,
                TPIcons.property.icon
            ) {}

            // 各リストのメニューを追加
            lists.forEach {

                // 追加先リストのタイトル
                val iconColor = TPColor.ICON_DEFAULT_COLOR
                val listId = it.id
                // Passes the list id, asking whether this list is among the user's memberships;
                // with ownedListIds ["a","c"], lists a and c get the check icon and lead to
                // removal.
                val isRemove = isAlreadyOwnedUser(ownedListIds, listId)
                val iconName = if (isRemove) TPIcons.checkIcon else TPIcons.listIcon
                addMenu(
                    it.name,
                    iconName,
                    iconColor
                ) {
                    if (isRemove) {
                        // Removal goes through a confirmation dialog, while adding below happens
                        // immediately on tap.
                        showRemoveListMemberConfirmDialog(it, user)
                    } else {
                        f.coroutineTarget.launch { addListMemberAsync(it.id, user.id) }
                    }
                }
            }

            // 「追加先リストを作成」メニュー
            setPositiveButton(R.string.menu_create_list) {
                val intent = f.activityProvider.createMkyListEditActivityIntent(
                    activity,
                    "",
                    f.tabAccountIdWIN
                )
                // launch() only starts the create-list screen and returns, so the user id stored
                // next is already set before any result comes back.
                f.createMisskeyListForAddUserLauncher.launch(intent)
                val misskey = mListInfo
                misskey.setUserIdForAddList(user.id)
            }

            // 「Cancel」１行
            setNegativeButton(R.string.common_cancel)

            // アイコン付きダイアログ化
            with(FragmentUtil) {
                // Builds and shows the dialog with the user's icon through the FragmentUtil
                // extension.
                createDialogAndShowDialogWithUserIcon(
                    user.toScreenNameWIN(f.tabAccountIdWIN.instanceName),
                    ServiceType.Misskey,
                    f
                )
            }
        }
    }

    /**
     * Confirms removal from one list picked in the menu; Yes launches removeListMemberAsync for
     * that list and user.
     */
    private fun showRemoveListMemberConfirmDialog(targetList: List, user: User) {
        val activity = f.activity ?: return
        activity.createIconAlertDialogBuilderFromIconProvider().apply {
            setTitle("@${user.getScreenNameWithHost()}")
            val message = f.getString(
                R.string.remove_from_list_confirm,
                user.getScreenNameWithHost(),
                targetList.name,
            )
            setMessage(message)
            setPositiveButton(R.string.common_yes) {
                f.coroutineTarget.launch { removeListMemberAsync(targetList.id, user.id) }
            }
            // A null listener means Cancel just dismisses the dialog.
            setNegativeButton(R.string.common_cancel, null)

            with(FragmentUtil) {
                createDialogAndShowDialogWithUserIcon(
                    user.toScreenNameWIN(f.tabAccountIdWIN.instanceName),
                    ServiceType.Misskey,
                    f
                )
            }
        }
    }

    /**
     * A null user is ignored without logging or feedback.
     */
    fun addListMember(user: User?) {
        logger.dd("")
        if (user == null) {
            return
        }

        f.coroutineTarget.launch {
            // プログレスダイアログを有効にする
            val progress = ProgressDialogSupport()
            // Without a context the coroutine ends before any loading or menu.
            val context = f.safeGetContext() ?: return@launch

            // リスト一覧を取得する
            try {

                logger.dd("フォロー済みか確認する")

                // 前回取得したリスト一覧がなければ取得する
                if (mListInfo.lastLoadedList == null) {
                    logger.dd("リスト一覧を取得する")
                    progress.showOrSetMessage(context, "Loading lists...")
                    // A null load leaves the cache null and ends the coroutine; the finally block
                    // still closes the progress dialog.
                    val list = MkyListLoadUseCaseForAddToList(f).loadAsync() ?: return@launch
                    // Copies the result into a new ArrayList sized to the loaded count.
                    mListInfo.lastLoadedList = ArrayList(list.size)
                    mListInfo.lastLoadedList!!.addAll(list)
                }

                // このユーザーが含まれているリスト一覧を取得する
                logger.dd("該当ユーザーが含まれているリスト一覧を取得する")
                mListInfo.clearLastMembershipsLoadedTimeIfExpired()
                // Membership comes from the cached lists' userIds, not a server call: lists
                // A{u1,u2} and B{u3} give ["A"] for u1.
                val targetListIdList = (mListInfo.lastLoadedList ?: emptyList())
                    .filter {
                        it.userIds.contains(user.id)
                    }
                    .map { it.id }
                    .toTypedArray()

                // 保存してみる
                mListInfo.setLastLoadedMembershipsOf(user.id, targetListIdList)
            } finally {
                // Runs on normal completion, on the early return and on an exception, so the
                // progress dialog never stays open.
                progress.close()
            }

            // リスト一覧および該当ユーザーが含まれているリスト一覧があるので表示する
            logger.dd("リスト一覧および該当ユーザーが含まれているリスト一覧があるので表示する")

            // Memberships are read back from the cache; a missing entry falls back to an empty
            // array, showing every list as addable.
            showListSelectAndAddListMemberMenu(
                user,
                mListInfo.lastLoadedList,
                mListInfo.lastLoadedMembershipsOf[user.id] ?: emptyArray()
            )
        }
    }

    /**
     * Removes the user from the list the current pane shows, not from one the user picks.
     */
    fun confirmRemoveListMember(user: User?) {
        if (user == null) {
            return
        }

        val activity = f.activity ?: return

        activity.createIconAlertDialogBuilderFromIconProvider().apply {
            setTitle("@${user.getScreenNameWithHost()}")
            setMessage(R.string.destroy_from_list_confirm_message)

            setPositiveButton(R.string.common_ok) {
                // While the pager view model reports a running job, the removal is refused with a
                // toast and the dialog simply closes.
                if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
                    Toast.makeText(
                        f.activity,
                        R.string.already_task_running,
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setPositiveButton
                }
                // The list id is read from the pane parameters at click time.
                val listId = f.paneInfo.param.listIdAsString
                f.coroutineTarget.launch { removeListMemberAsync(listId, user.id) }
            }
            setNegativeButton(R.string.common_cancel, null)

            with(FragmentUtil) {
                createDialogAndShowDialogWithUserIcon(
                    user.toScreenNameWIN(f.tabAccountIdWIN.instanceName),
                    ServiceType.Misskey,
                    f
                )
            }
        }
    }
}
