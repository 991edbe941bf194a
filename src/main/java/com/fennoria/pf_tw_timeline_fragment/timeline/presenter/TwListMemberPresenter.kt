/*
 * Adds a Twitter user to, or removes them from, the account's lists, keeping the cached list data
 * in the view model's ListInfoForTwitter up to date. addListMember fills that cache with the list
 * of lists and the list ids loaded for the user, showing a progress dialog while it does so, and
 * then opens a selection dialog. In that dialog, picking a list that already holds the user asks
 * to confirm removal, and picking any other list adds the user. Every add or remove runs a use
 * case in a coroutine on the fragment's coroutineTarget, updates the cache from the returned
 * UserList and raises unreadCountUpdated. confirmRemoveListMember removes the user from the list
 * shown in this pane.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.presenter

import android.widget.Toast
import com.fennoria.core.ListInfoForTwitter
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_tw_timeline_fragment.timeline.TwitterFragmentViewModel
import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.AddListMemberUseCase
import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.RemoveListMemberUseCase
import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.TwListLoadUseCaseForAddToList
import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.UserListOwnershipsLoadUseCase
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport
import twitter4j.User
import twitter4j.UserList

class TwListMemberPresenter(
    private val pagerFragment: PagerFragmentImpl,
    private val twitterFragmentViewModel: TwitterFragmentViewModel
) {
    private val logger: MyLogger = pagerFragment.logger

    /**
     * Re-read from the view model on every access, so this presenter never keeps its own copy of
     * the list info.
     */
    private val mListInfo: ListInfoForTwitter
        get() = twitterFragmentViewModel.twitterListInfo

    /**
     * If the use case returns null, the method returns at once, so the toast, the broadcast and
     * the cache updates are all skipped.
     */
    private suspend fun removeListMemberAsync(listId: Long, userId: Long) {
        logger.dd("listId[$listId], userId[$userId]")
        val useCase = RemoveListMemberUseCase(pagerFragment, listId, userId)
        val userList = useCase.startAsync() ?: return
        logger.dd("[" + userList.memberCount + "]")
        // If the fragment has lost its context, only the toast is skipped. The removal broadcast
        // and the cache updates below still run.
        pagerFragment.safeGetContext()?.let { context ->
            Toast.makeText(context, R.string.list_member_destroyed, Toast.LENGTH_SHORT).show()
        }

        // The removed user's id is broadcast as a string.
        pagerFragment.mainActivityViewModel.listMemberRemoved.call(userId.toString())

        // 該当リストの情報を更新
        mListInfo.removeLastLoadedMembershipsOf(userId, listId)
        // The UserList returned by the server replaces the cached entry, so the member count shown
        // next time comes from the response.
        mListInfo.replaceLastLoadedList(userList)

        pagerFragment.mainActivityViewModel.unreadCountUpdated.call()
    }

    /**
     * Same steps as removal, apart from the listMemberRemoved broadcast, which the add path does
     * not send.
     */
    suspend fun addListMemberAsync(listId: Long, userId: Long) {
        logger.dd("listId[$listId], userId[$userId]")
        val useCase = AddListMemberUseCase(pagerFragment, listId, userId)
        val userList = useCase.startAsync() ?: return
        logger.dd("[" + userList.memberCount + "]")
        // A missing context here skips only the toast. The cache updates and the unread-count
        // notice still run.
        pagerFragment.safeGetContext()?.let { context ->
            Toast.makeText(context, R.string.list_member_added, Toast.LENGTH_SHORT).show()
        }

        // 該当リストの情報を更新
        mListInfo.addLastLoadedMembershipsOf(userId, listId)
        mListInfo.replaceLastLoadedList(userList)

        pagerFragment.mainActivityViewModel.unreadCountUpdated.call()
    }

    /**
     * Linear scan of the loaded ids; an empty array yields false.
     */
    private fun isAlreadyOwnedUser(listOwnership: LongArray, userListId: Long): Boolean {
        for (id in listOwnership) {
            if (id == userListId) {
                return true
            }
        }
        return false
    }

    /**
     * With no activity, or no ids loaded for the user, no dialog is shown.
     */
    private fun showListSelectAndAddListMemberMenu(user: User, lists: List<UserList>?, listOwnership: LongArray?) {
        val activity = pagerFragment.activity ?: return

        logger.dd("lists[" + lists!!.size + "], user[" + user.screenName + "][" + user.id + "], owned ids[" + listOwnership?.size + "]")

        if (listOwnership == null) {
            return
        }

        val dialogBuilder = createIconAlertDialogBuilderFromIconProvider(activity)
        dialogBuilder.setTitle("@" + user.screenName)

        // A caption row whose click handler does nothing.
        dialogBuilder.addMenu(
            R.string.select_list_to_add_the_member,
            TPIcons.property.icon)
        { }

        for (list in lists) {
            val isOwned = isAlreadyOwnedUser(listOwnership, list.id)

            // A private list gets a fixed prefix glyph and a red tint. For example, a public list
            // "Friends" with 12 members shows as "Friends (12)", with the default tint and the
            // list icon, or the check icon if the user is already in it.
            dialogBuilder.addMenu(
                (if (list.isPublic) "" else "\uD83D\uDD12") +
                        list.name + " (" + list.memberCount + ")",
                iconId = if (isOwned) {
                    TPIcons.checkIcon
                } else {
                    TPIcons.listIcon
                },
                tintColor = if (list.isPublic) {
                    TPColor.ICON_DEFAULT_COLOR
                } else {
                    TPColor.COLOR_RED1
                }
            ) {
                // Lists that already hold the user go through a confirmation dialog; the others
                // are added with no prompt.
                if (isAlreadyOwnedUser(listOwnership, list.id)) {
                    showRemoveListMemberConfirmDialog(list, user)
                } else {
                    pagerFragment.coroutineTarget.launch {
                        addListMemberAsync(list.id, user.id)
                    }
                }
            }
        }

        // 「新規作成」追加
        dialogBuilder.setPositiveButton(R.string.menu_create_list) {
            // The list edit screen is opened with -1L as the list id, and the tab's account id is
            // passed as an extra.
            val intent = pagerFragment.activityProvider.createListEditActivityIntent(
                activity,
                -1L
            )
            intent.putExtra("ACCOUNT_ID", pagerFragment.tabAccountId.value)

            pagerFragment.createTwitterListForAddUserLauncher.launch(intent)

            // ユーザーIDを事前に保持しておく
            mListInfo.setUserIdForAddList(user.id)
        }
        dialogBuilder.setNegativeButton(R.string.common_cancel)

        dialogBuilder.create().show()
    }

    private fun showRemoveListMemberConfirmDialog(list: UserList, user: User) {
        val activity = pagerFragment.activity ?: return

        val builder = createIconAlertDialogBuilderFromIconProvider(activity)

        val message =
            pagerFragment.getString(R.string.remove_from_list_confirm, user.screenName, list.name)
        builder.setMessage(message)

        // Removal starts only after the user confirms.
        builder.setPositiveButton(R.string.common_yes) {
            pagerFragment.coroutineTarget.launch {
                this@TwListMemberPresenter.removeListMemberAsync(list.id, user.id)
            }
        }

        builder.setNegativeButton(R.string.common_cancel, null)

        builder.show()
    }

    /**
     * A null user is ignored. Both loads are cached in mListInfo, so repeat calls skip the network
     * while the cached data is present and not expired.
     */
    fun addListMember(user: User?) {
        logger.dd("")
        user ?: return
        pagerFragment.coroutineTarget.launch {
            val dialog = ProgressDialogSupport()
            // If the context is gone, the coroutine ends before any dialog or load.
            val context = pagerFragment.safeGetContext() ?: return@launch
            try {
                // リスト一覧を取得していなければ取得する
                if (mListInfo.lastLoadedList == null) {
                    logger.dd("リスト一覧を取得する")

                    dialog.showOrSetMessage(context, "Loading lists...")

                    val useCase = TwListLoadUseCaseForAddToList(pagerFragment)
                    // A null result ends the coroutine; the finally block still closes the
                    // progress dialog, and no menu is shown.
                    val lists = useCase.loadAsync() ?: return@launch
                    // Sorted in descending order of UserList's own ordering, because the operands
                    // are swapped.
                    lists.sortWith { lhs, rhs -> rhs.compareTo(lhs) }

                    mListInfo.lastLoadedList = ArrayList(lists.size)
                    mListInfo.lastLoadedList!!.addAll(lists)
                }

                // 該当ユーザーが含まれているリスト一覧を取得する
                logger.dd("該当ユーザーが含まれているリスト一覧を取得する")
                // Expired membership data is cleared first, so the null check below triggers a
                // fresh load.
                mListInfo.clearLastMembershipsLoadedTimeIfExpired()
                if (mListInfo.lastLoadedMembershipsOf[user.id] == null) {
                    logger.dd("該当ユーザーが含まれているリスト一覧を取得する")

                    dialog.showOrSetMessage(context, "Loading ownerships...")

                    val loadUseCase = UserListOwnershipsLoadUseCase(pagerFragment, user)
                    val lastLoadedMembershipsOf = loadUseCase.loadAsync()
                    // A null load ends the coroutine without storing anything for this user.
                    mListInfo.setLastLoadedMembershipsOf(user.id, lastLoadedMembershipsOf ?: return@launch)
                }
            } finally {
                // Runs on normal completion, on the early returns inside the try and on
                // exceptions, so the progress dialog never stays open.
                dialog.close()
            }

            logger.dd("リスト一覧および該当ユーザーが含まれているリスト一覧があるので表示する")
            showListSelectAndAddListMemberMenu(
                user,
                mListInfo.lastLoadedList,
                mListInfo.lastLoadedMembershipsOf[user.id]
            )
        }
    }

    /**
     * Removes the user from the list this pane is showing, after the user confirms.
     */
    fun confirmRemoveListMember(user: User?) {
        user ?: return
        val activity = pagerFragment.activity ?: return

        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setTitle("@" + user.screenName)
        builder.setMessage(R.string.destroy_from_list_confirm_message)
        builder.setPositiveButton(R.string.common_ok) {
            // While the pane's current job is running, a toast is shown and nothing is removed.
            if (pagerFragment.pagerFragmentViewModel.isCurrentJobRunning()) {
                // 読み込み中なので終了待ちしてもらう
                Toast.makeText(pagerFragment.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                return@setPositiveButton
            }

            // The list id is read when OK is tapped, not when the dialog is built.
            val listId = pagerFragment.paneInfo.param.listIdAsLong
            pagerFragment.coroutineTarget.launch {
                removeListMemberAsync(listId, user.id)
            }
        }
        builder.setNegativeButton(R.string.common_cancel, null)

        builder.show()
    }
}
