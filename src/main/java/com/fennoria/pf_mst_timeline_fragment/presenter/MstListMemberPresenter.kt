/*
 * Adds and removes a Mastodon user in the tab account's lists through a chain of dialogs, and
 * keeps the list cache in the fragment's view model in step. addListMember checks the relationship
 * first; if the user is not followed it offers to follow, and after the follow it runs
 * addListMember again. Otherwise it loads the lists and the lists that hold the user, reusing
 * cached copies where present, and shows a menu that adds or removes the user.
 * confirmRemoveListMember removes the user from the list shown by the current pane. Every
 * successful change updates the cached list and memberships before it asks all tabs to refresh
 * unread counts.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import android.content.Context
import android.widget.Toast
import com.fennoria.core.ListInfoForMastodon
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mst_timeline_fragment.MastodonFragmentViewModel
import com.fennoria.pf_mst_timeline_fragment.usecase.MstAddListMemberUseCase
import com.fennoria.pf_mst_timeline_fragment.usecase.MstListLoadUseCaseForAddToList
import com.fennoria.pf_mst_timeline_fragment.usecase.MstListsContainingThisUserLoadUseCase
import com.fennoria.pf_mst_timeline_fragment.usecase.MstRemoveListMemberUseCase
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.usecase.MstRelationshipLoader
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import com.fennoria.pf_timeline_fragment_impl.util.FragmentUtil
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport
import kotlinx.coroutines.delay
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.MstList

/**
 * Holds no state of its own; all shared state lives in the view model's list info and in the
 * fragment.
 */
class MstListMemberPresenter(private val f: PagerFragmentImpl, private val mastodonFragmentViewModel: MastodonFragmentViewModel) {
    private val logger: MyLogger = f.logger
    /**
     * Read from the view model on each access, so a replaced info object is picked up without
     * holding a copy.
     */
    private val mListInfo: ListInfoForMastodon
        get() = mastodonFragmentViewModel.mastodonListInfo

    /**
     * A null result from the use case ends here with no toast, no broadcast and no cache change.
     */
    private suspend fun removeListMemberAsync(listId: Long, userId: String) {
        logger.dd("listId[$listId], userId[$userId]")

        // The returned list, not only a success flag, is kept so it can replace the cached copy
        // below.
        val list = MstRemoveListMemberUseCase(f, listId, userId).startAsync() ?: return
        logger.dd("removed, list[$list]")

        // Without a context only the toast is skipped. The caches and other tabs are still updated.
        f.safeGetContext()?.let { context ->
            Toast.makeText(context, R.string.list_member_destroyed, Toast.LENGTH_SHORT).show()
        }

        // リストメンバーの削除を通知する
        f.mainActivityViewModel.listMemberRemoved.call(userId)

        // 最新のリストメンバーシップから削除対象ユーザーを削除し、リスト情報を書き換える
        mListInfo.removeLastLoadedMembershipsOf(userId, listId)
        mListInfo.replaceLastLoadedList(list)

        // 全てのタブの未読カウント更新
        f.mainActivityViewModel.unreadCountUpdated.call()
    }

    /**
     * Does the same as the removal path, except that it sends no member-removed broadcast; a null
     * result from the use case leaves the cache untouched.
     */
    suspend fun addListMemberAsync(listId: Long, userId: String) {
        logger.dd("listId[$listId], userId[$userId]")

        // List追加処理
        val list = MstAddListMemberUseCase(f, listId, userId).startAsync() ?: return
        logger.dd("[" + list.title + "]")

        // Without a context only the toast is skipped, as in the removal path.
        f.safeGetContext()?.let { context ->
            Toast.makeText(context, R.string.list_member_added, Toast.LENGTH_SHORT).show()
        }

        // 最新のリストメンバーシップに追加対象ユーザーを追加し、リスト情報を書き換える
        mListInfo.addLastLoadedMembershipsOf(userId, listId)
        mListInfo.replaceLastLoadedList(list)

        // 全てのタブの未読カウント更新
        f.mainActivityViewModel.unreadCountUpdated.call()
    }

    /**
     * The positive button starts the follow, then runs the whole add flow again; cancel only
     * closes the dialog.
     */
    private fun cannotAddListMemberBecauseNotFollowingDialog(context: Context, account: Account) {
        val builder = context.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle("@" + account.acct)
        builder.setMessage(R.string.cannot_add_list_member_because_not_following_follow_confirm)
        builder.setPositiveButton(R.string.follow) { followThenAddListMember(account) }
        builder.setNegativeButton(R.string.common_cancel, null)
        FragmentUtil.createDialogAndShowDialogWithUserIcon(
            builder,
            account.toScreenNameWIN(f.tabAccountIdWIN.instanceName),
            ServiceType.Mastodon,
            f
        )
    }

    /**
     * If runWithMastodonInstance returns null, the follow is treated as failed and the add flow is
     * not started.
     */
    private fun followThenAddListMember(account: Account) {
        f.coroutineTarget.launch {
            val result = FragmentCoroutineRunner.runWithMastodonInstance(f, "Following...") { mastodonClient ->
                // 対象ユーザーをフォローする
                val lastMastodonRequestDelegate = f.pagerFragmentViewModel.lastMastodonRequestDelegate
                lastMastodonRequestDelegate.withProfile("/m/follow", "follow") {
                    mastodonClient.accounts.postFollow(account.id).execute()
                }
                logger.dd("フォローの完了を遅延する")
                // The one-second wait comes before addListMember, which loads the relationship
                // again and shows the not-following dialog once more if it still reports no
                // follow.
                delay(1000)
            } ?: return@launch
            addListMember(account)
        }
    }

    /**
     * Linear scan for listId among the ids of lists that hold the user; for example ownedIds [3,
     * 7] with listId 7 gives true, and an empty array always gives false.
     */
    private fun isAlreadyOwnedUser(ownedIds: LongArray, listId: Long): Boolean {
        for (id in ownedIds) {
            if (id == listId) {
                return true
            }
        }
        return false
    }

    /**
     * Precondition: lists must not be null, since the log line dereferences it with !!; a null
     * ownedIds or a missing activity ends here without showing a menu.
     */
    private fun showListSelectAndAddListMemberMenu(
        account: Account,
        lists: List<MstList>?,
        ownedIds: LongArray?
    ) {
        // 表示準備
        val activity = f.activity ?: return
        logger.dd("lists[${lists!!.size}], user[${account.acct}][${account.id}], owned ids[${ownedIds?.size}]")
        ownedIds ?: return

        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle("@" + account.acct)
        // A header row whose action does nothing, placed above the list items.
        builder.addMenu(R.string.select_list_to_add_the_member, TPIcons.property.icon) { }

        // Each list keeps its order. The tap handler tests membership against the same ownedIds
        // array captured when the menu was built, so the icon and the action always agree.
        for (list in lists) {
            val color = TPColor.ICON_DEFAULT_COLOR
            val iconDrawable = if (isAlreadyOwnedUser(ownedIds, list.id)) {
                TPIcons.checkIcon   // 追加済みのリストにはチェックを付ける
            } else {
                TPIcons.listIcon
            }
            builder.addMenu(list.title, iconDrawable, color) {
                // A checked list leads to a removal confirmation, and an unchecked one adds at
                // once with no further prompt.
                if (isAlreadyOwnedUser(ownedIds, list.id)) {
                    // 既にリストに含まれている場合はリストから削除するか確認する
                    showRemoveListMemberConfirmDialog(list, account)
                } else {
                    // 現状の情報に対して追加操作する
                    f.coroutineTarget.launch {
                        addListMemberAsync(list.id, account.id)
                    }
                }
            }
        }
        // リスト作成
        builder.setPositiveButton(R.string.menu_create_list) {
            val intent = f.activityProvider.createMstListEditActivityIntent(activity, -1, f.tabAccountIdWIN)
            f.createMastodonListForAddUserLauncher.launch(intent)
            // 作成新リストへユーザー追加するためのフラグを立てる
            mListInfo.setUserIdForAddList(account.id)
        }
        builder.setNegativeButton(R.string.common_cancel)
        FragmentUtil.createDialogAndShowDialogWithUserIcon(
            builder,
            account.toScreenNameWIN(f.tabAccountIdWIN.instanceName),
            ServiceType.Mastodon,
            f
        )
    }

    /**
     * The message names both the account and the list, and the removal only starts on the positive
     * button.
     */
    private fun showRemoveListMemberConfirmDialog(list: MstList, account: Account) {
        val activity = f.activity ?: return

        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle("@" + account.acct)
        val message = f.getString(R.string.remove_from_list_confirm, account.acct, list.title)
        builder.setMessage(message)
        builder.setPositiveButton(R.string.common_yes) {
            f.coroutineTarget.launch {
                removeListMemberAsync(list.id, account.id)
            }
        }
        builder.setNegativeButton(R.string.common_cancel, null)
        FragmentUtil.createDialogAndShowDialogWithUserIcon(
            builder,
            account.toScreenNameWIN(f.tabAccountIdWIN.instanceName),
            ServiceType.Mastodon,
            f
        )
    }

    /**
     * Entry point of the add flow; a null account does nothing. Each load that returns null ends
     * the coroutine silently. Lists are fetched only while lastLoadedList is null, and memberships
     * only while the user has no unexpired entry, so a second call for the same user can cost a
     * single relationship request.
     */
    fun addListMember(account: Account?) {
        logger.dd("")
        val user = account ?: return   // ユーザ情報が取得できていない場合は何もしない

        f.coroutineTarget.launch {
            val progressDialog = ProgressDialogSupport()
            val context = f.safeGetContext() ?: return@launch

            try {
                // userの関係情報を取得する
                logger.dd("フォロー済みか確認する")
                progressDialog.showOrSetMessage(context, "Loading user...")
                val relationship = MstRelationshipLoader(f).loadRelationshipAsync(user.id) ?: return@launch

                // Closed here so that the follow dialog is not shown under the progress dialog;
                // the finally block closes it again.
                if (!relationship.isFollowing) {
                    progressDialog.close()
                    // 未フォローなら追加できない旨を通知しフォロー処理へ
                    cannotAddListMemberBecauseNotFollowingDialog(context, user)
                    return@launch
                }

                // リストの一覧を取得(既に取得済みの場合は再取得しない)
                if (mListInfo.lastLoadedList == null) {
                    logger.dd("リスト一覧を取得する")
                    progressDialog.showOrSetMessage(context, "Loading lists...")
                    val lists = MstListLoadUseCaseForAddToList(f).loadAsync() ?: return@launch
                    // Only the part of the loaded result is kept, copied into a new ArrayList.
                    mListInfo.lastLoadedList = ArrayList(lists.part)
                }

                logger.dd("該当ユーザーが含まれているリスト一覧を取得する")
                // 最後に読み込んだリストメンバーがある場合、有効期間が過ぎている場合にデータを破棄する
                mListInfo.clearLastMembershipsLoadedTimeIfExpired()
                // 該当ユーザーが含まれているリスト一覧があるか確認する
                if (mListInfo.lastLoadedMembershipsOf[user.id] == null) {
                    logger.dd("該当ユーザーが含まれているリスト一覧を取得する")
                    progressDialog.showOrSetMessage(context, "Loading ownerships...")
                    val ownedIds = MstListsContainingThisUserLoadUseCase(f, user).loadAsync() ?: return@launch
                    // 該当ユーザーが含まれているリストを記憶する
                    mListInfo.setLastLoadedMembershipsOf(user.id, ownedIds)
                }
            } finally {
                // Runs on every early return inside the try, so the progress dialog never stays
                // open after a failed load.
                progressDialog.close()
            }

            logger.dd("リスト一覧および該当ユーザーが含まれているリスト一覧があるので表示する")
            // Reads both values back from the cache, since they may have just been stored or may
            // come from an earlier call.
            showListSelectAndAddListMemberMenu(
                user,
                mListInfo.lastLoadedList,
                mListInfo.lastLoadedMembershipsOf[user.id]
            )
        }
    }

    /**
     * Removes the user from the list of the current pane, taken from its params, rather than from
     * a list the user picks.
     */
    fun confirmRemoveListMember(account: Account?) {
        if (account == null) {
            return
        }

        val activity = f.activity ?: return

        // 確認ダイアログ
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle("@" + account.acct)
        builder.setMessage(R.string.destroy_from_list_confirm_message)
        builder.setPositiveButton(R.string.common_ok) {
            // Checked when OK is tapped, not when the dialog opens; while a job runs only a toast
            // is shown.
            if (f.pagerFragmentViewModel.isCurrentJobRunning) {
                Toast.makeText(
                    f.activity,
                    R.string.already_task_running,
                    Toast.LENGTH_SHORT
                ).show()
                return@setPositiveButton
            }
            // The list id is read at tap time, before the coroutine starts.
            val listId = f.paneInfo.param.listIdAsLong

            f.coroutineTarget.launch {
                removeListMemberAsync(listId, account.id)
            }
        }
        builder.setNegativeButton(R.string.common_cancel, null)
        FragmentUtil.createDialogAndShowDialogWithUserIcon(
            builder,
            account.toScreenNameWIN(f.tabAccountIdWIN.instanceName),
            ServiceType.Mastodon,
            f
        )
    }
}
