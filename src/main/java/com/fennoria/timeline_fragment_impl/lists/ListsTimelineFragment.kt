/*
 * Shows a pane of the account's user lists, with a per-list action menu, for Lists and
 * list-subscription panes. Rows are first read from a cache-file task after startup, and a
 * pull-to-refresh clears everything and starts a network load task. Either path can feed results
 * into reflectNewUserListDataToList, which sorts them, skips ids already shown and inserts them
 * ahead of the trailing dummy spacer. Subscribe, unsubscribe and delete share one background task
 * type, and only one such task may run at a time. Dialogs and tasks are registered on the base
 * fragment through setCurrentDialog and setCurrentTask.
 */
package com.fennoria.timeline_fragment_impl.lists

import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.fennoria.common.util.PrefUtil
import com.fennoria.core.C
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.UserlistListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.FuncColor
import com.fennoria.domain.LabelColor
import com.fennoria.domain.MenuAction
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPColor
import com.fennoria.domain.FennoRiaType
import com.fennoria.timeline_fragment_api.ListsTimelineFragmentInterface
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.lists.usecase.ListsCacheFileLoadTask
import com.fennoria.timeline_fragment_impl.lists.usecase.ListsSubscribeUnscribeDeleteTask
import com.fennoria.timeline_fragment_impl.lists.usecase.SetAllListMemberColorLabelTask
import com.fennoria.timeline_fragment_impl.lists.usecase.UserListsLoadTask
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.presenter.ListItemClickMenuManager

import f.c.a.a.c.a as MenuIcon
import f.c.a.a.c.e as LabelIcon

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog

import twitter4j.ResponseList
import twitter4j.UserList

class ListsTimelineFragment : TimelineFragment(), ListsTimelineFragmentInterface, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Asks for confirmation before deleting. The running-job check happens only after Yes is
     * pressed, so a job that started while the dialog was open still blocks this one.
     */
    private fun doDeleteUserList(userList: UserList) {
        MyAlertDialog.Builder(activity)
            .setMessage(R.string.delete_list_confirm_message)
            .setPositiveButton(R.string.common_yes) { _, _ ->
                if (isCurrentJobRunning()) {
                    Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }

                // The task is started before it is registered as current, so isCurrentJobRunning
                // covers it from here on.
                val task = ListsSubscribeUnscribeDeleteTask(this, userList, MenuAction.Delete)
                task.parallelExecute()
                setCurrentTask(task)
            }
            .setNegativeButton(R.string.common_no, null)
            .show()
    }

    private fun doOpenUserList(userList: UserList) {
        val activity = requireActivity()
        // Opens the list's timeline in a new main activity for this pane's account, passing the
        // list id, name and owner screen name as extras.
        val intent = activityProvider.createMainActivityIntent(activity, FennoRiaType.USERLIST, mPaneInfo.accountId)
        intent.putExtra("LIST_ID", userList.id)
        intent.putExtra("LIST_NAME", userList.name)
        intent.putExtra("TARGET_DATA", userList.user.screenName)
        @Suppress("DEPRECATION")
        startActivityForResult(intent, 104)
    }

    private fun doShowListMembers(userList: UserList) {
        val activity = requireActivity()
        // Opens the member list for the list, identified by owner screen name and list id.
        val intent = activityProvider.createMainActivityIntent(activity, FennoRiaType.LIST_MEMBER, mPaneInfo.accountId)
        intent.putExtra("SCREEN_NAME", userList.user.screenName)
        intent.putExtra("LIST_ID", userList.id)
        @Suppress("DEPRECATION")
        startActivityForResult(intent, 107)
    }

    private fun doShowListSubscribers(userList: UserList) {
        val activity = requireActivity()
        // Same as the member screen but with the subscriber view type, passing the same extras.
        val intent = activityProvider.createMainActivityIntent(activity, FennoRiaType.LIST_SUBSCRIBERS, mPaneInfo.accountId)
        intent.putExtra("SCREEN_NAME", userList.user.screenName)
        intent.putExtra("LIST_ID", userList.id)
        @Suppress("DEPRECATION")
        startActivityForResult(intent, 108)
    }

    /**
     * Same confirm, check, start and register sequence as delete, with the Subscribe action.
     */
    private fun doSubscribeUserList(userList: UserList) {
        MyAlertDialog.Builder(activity)
            .setMessage(R.string.subscribe_list_confirm_message)
            .setPositiveButton(R.string.common_yes) { _, _ ->
                if (isCurrentJobRunning()) {
                    Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }

                val task = ListsSubscribeUnscribeDeleteTask(this, userList, MenuAction.Subscribe)
                task.parallelExecute()
                setCurrentTask(task)
            }
            .setNegativeButton(R.string.common_no, null)
            .show()
    }

    /**
     * Same sequence as delete, with the Unscribe action.
     */
    private fun doUnscribeUserList(userList: UserList) {
        MyAlertDialog.Builder(activity)
            .setMessage(R.string.unscribe_list_confirm_message)
            .setPositiveButton(R.string.common_yes) { _, _ ->
                if (isCurrentJobRunning()) {
                    Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }

                val task = ListsSubscribeUnscribeDeleteTask(this, userList, MenuAction.Unscribe)
                task.parallelExecute()
                setCurrentTask(task)
            }
            .setNegativeButton(R.string.common_no, null)
            .show()
    }

    /**
     * Builds the action menu for one tapped list. It returns without a dialog if the list has no
     * owner user or the fragment has no activity.
     */
    private fun onListItemUserListClickLogic(
            userList: UserList,
            view: View?, i: Int
    ) {
        MyLog.dd("[$i]")
        val user = userList.user ?: return
        val activity = activity ?: return

        val builder = iconProvider.createIconAlertDialogBuilder(activity)
        builder.setTitle(userList.fullName)
        builder.addMenu(
                userList.name,
                MenuIcon.NUMBERED_LIST,
                FuncColor.view,
        ) { doOpenUserList(userList) }

        builder.addMenu(
                R.string.menu_show_list_member,
                MenuIcon.USERS,
                FuncColor.view,
        ) { doShowListMembers(userList) }
        // The subscribers entry is offered only when the list has at least one subscriber.
        if (userList.subscriberCount >= 1) {
            builder.addMenu(
                    R.string.menu_show_list_subscribers,
                    MenuIcon.USERS,
                    FuncColor.view,
            ) { doShowListSubscribers(userList) }
        }

        // リスト：編集、削除、購読
        try {
            // Exactly one of delete, unsubscribe or subscribe is added. The owner also gets an
            // edit entry, and the owner check comes before isFollowing. If reading the tab account
            // name throws, the exception is logged and the menu is still built without these
            // entries.
            val tabAccountScreenName = getTabAccountScreenName()
            val title: Int
            val icon: MenuIcon
            val color: TPColor
            val action: () -> Unit
            if (user.screenName == tabAccountScreenName) {
                // 編集の追加
                builder.addMenu(
                        R.string.menu_list_edit,
                        MenuIcon.PENCIL,
                        FuncColor.twitterAction,
                ) {
                    val intent = activityProvider.createListEditActivityIntent(requireActivity(), userList.id)
                    @Suppress("DEPRECATION")
                    startActivityForResult(intent, 106)
                }
                title = R.string.menu_list_delete
                icon = MenuIcon.TRASH
                color = FuncColor.twitterActionDelete
                action = { doDeleteUserList(userList) }
            } else if (userList.isFollowing) {
                title = R.string.menu_list_unscribe
                icon = MenuIcon.STAR_EMPTY
                color = FuncColor.twitterActionDelete
                action = { doUnscribeUserList(userList) }
            } else {
                title = R.string.menu_list_subscribe
                icon = MenuIcon.STAR
                color = FuncColor.twitterAction
                action = { doSubscribeUserList(userList) }
            }
            builder.addMenu(title, icon, color, action)
        } catch (e: Exception) {
            MyLog.e(e)
        }

        // ユーザー系メニュー
        ListItemClickMenuManager(this).addUserMenu(builder, user)

        // リスト公開ページ
        builder.addMenu(
                R.string.menu_share_lists,
                MenuIcon.SHARE,
                FuncColor.share,
        ) {
            // Opens the list's public page in an external browser by joining the host prefix to
            // the list's uri path.
            fennoRiaActivity?.openExternalBrowser("https://twitter.com" + userList.uri.toString())
        }

        // タブ追加
        builder.addMenu(
                R.string.menu_add_user_list_to_home,
                MenuIcon.ADD_TO_LIST,
                FuncColor.config,
        ) {
            // ホームタブにリストを追加する
            fennoRiaActivity?.let {
                // Adds the list as a home tab under AccountId.DEFAULT, not under this pane's
                // account.
                it.mainUseCaseProvider.addHomeTabUseCase.target(it).addUserListToHome(userList, AccountId.DEFAULT)
            }
        }

        builder.addMenu(
                R.string.menu_set_all_color_label,
                MenuIcon.LAYOUT,
                LabelColor.LABEL_COLOR_DEFAULT,
        ) {
            showColorLabelSettingForAllListMember(userList)
        }

        // The shown dialog is handed to the base fragment as the current dialog.
        setCurrentDialog(builder.create().apply { show() })
    }

    /**
     * A null colorInfo means clearing the labels. The message then uses the cancel text, and the
     * task receives null.
     */
    private fun showColorLabelConfirmDialog(userList: UserList, colorInfo: LabelColor.ColorInfo?) {
        val activity = activity ?: return

        val prefs = PrefUtil.getSharedPreferences(activity)
        // The member count is formatted into the message. For example, 25 members with a chosen
        // colour gives the set-labels text with "25" and that colour's name.
        val message = if (colorInfo == null) {
            getString(
                    R.string.cancel_all_color_labels_in_list,
                    "" + userList.memberCount.toString()
            )
        } else {
            getString(
                    R.string.set_all_color_labels_in_list,
                    "" + userList.memberCount.toString(),
                    colorInfo.getColorName(activity, prefs)
            )
        }
        // Nothing is applied until OK is pressed. The task gets the list id rather than the member
        // rows, and it is not registered as the current task.
        MyAlertDialog.Builder(activity)
            .setTitle(userList.fullName)
            .setMessage(message)
            .setPositiveButton(R.string.common_ok) { _, _ ->
                SetAllListMemberColorLabelTask(this, colorInfo, userList.id).parallelExecute()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /**
     * Offers a clear-labels entry first and then one entry per label colour. Each entry leads to
     * the confirmation dialog.
     */
    private fun showColorLabelSettingForAllListMember(userList: UserList) {
        val activity = activity ?: return

        val builder = iconProvider.createIconAlertDialogBuilder(activity)
        builder.setTitle(userList.fullName)

        builder.addMenu(
                R.string.menu_cancel_color_label_short,
                LabelIcon.STOP,
                TPColor.COLOR_TRANSPARENT,
        ) { showColorLabelConfirmDialog(userList, null) }

        // カラーメニューをつける
        val prefs = PrefUtil.getSharedPreferences(activity)
        for (colorInfo in LabelColor.getAllColorInfo()) {
            // Colours whose name resolves to null for these preferences are left out of the menu.
            val colorName = colorInfo.getColorName(activity, prefs) ?: continue
            builder.addMenu(
                    colorName,
                    LabelIcon.STOP,
                    colorInfo.color,
            ) { showColorLabelConfirmDialog(userList, colorInfo) }
        }

        builder.create().show()
    }

    /**
     * Sorts the incoming lists and inserts the new ones as a block at newIndex, keeping their
     * sorted order. It must run on the list owned by the adapter, so callers notify the adapter
     * afterwards.
     */
    fun addNewUserListDataToList(
            result: List<UserList>,
            newIndex: Int
    ) {
        val thisTime = System.currentTimeMillis()
        MyLog.ii("result[" + result.size + "]")

        var newIndex: Int = newIndex
        var dupCount = 0
        if (result.isNotEmpty()) {
            // The account name is read once and shared by every comparison.
            val myScreenName = getTabAccountScreenName()

            // 2.sort
            var sortedResult: List<UserList> = result
            try {
                sortedResult = result.sortedWith(object : Comparator<UserList> {
                    override fun compare(o1: UserList, o2: UserList): Int {
                        MyLog.dd("sorting...[" + o1.fullName + "]" + " vs [" + o2.fullName + "]")
                        // A list counts as the user's own only when the tab account name is known
                        // and equals the owner's screen name. A missing owner counts as not own.
                        val b1 = o1.user?.let { (myScreenName != null) && (myScreenName == it.screenName) } ?: false
                        val b2 = o2.user?.let { (myScreenName != null) && (myScreenName == it.screenName) } ?: false
                        // 自分のアカウントが先
                        if (b1) {
                            if (!b2) {
                                // The user's own lists always come before other lists.
                                return -1 // 1<2
                            }
                            // どっちも自分のアカウント⇒そのまま比較
                        } else {
                            if (b2) {
                                return 1 // 1>2
                            }
                        }
                        // myScreenName が同じ場合はそのまま比較
                        return o2.compareTo(o1)
                    }
                })
            } catch (e: IllegalArgumentException) {
                // A sort failure is logged with every input entry's owner, id and full name and
                // then rethrown, so the caller still sees it.
                MyLog.ee(e.getLocalizedMessage(), e)
                MyLog.ee("myScreenName[$myScreenName]")
                run {
                    var i = 0
                    val size = result.size
                    while (i < size) {
                        val r = result[i]
                        MyLog.ee("[$i]:[${r.user}][${r.id}][${r.fullName}]")
                        i++
                    }
                }
                throw e
            }

            // add!
            removeLastDummySpacer()
            // Clamped after the spacer is removed. For example, if a caller passes size 6 that
            // counted the spacer and removal leaves 5 rows, insertion starts at 5.
            newIndex = minOf(newIndex, mStatusList.size)
            for (list in sortedResult) {
                MyLog.dd("sorted userlist: [" + list.id + "]")
                // Ids already shown are skipped and counted. For example, with input A, B, C where
                // B is loaded and newIndex 5, A goes to 5, C goes to 6 and dupCount is 1.
                if (mLoadedIdSet.contains(list.id)) {
                    MyLog.dd(" 重複:" + list.name)
                    dupCount++
                    continue
                }
                mStatusList.add(newIndex, UserlistListData(list))
                mLoadedIdSet.add(list.id)
                newIndex++
            }
            // The spacer is put back at the end after the insertions.
            addDummySpacer()
        }

        MyLog.ddWithElapsedTime("loaded: new[" + result.size + "] size[" + mStatusList.size + "][" + dupCount + "] elapsed[{elapsed}ms]", thisTime)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        MyLog.dd("[$mPaneTitle], mStatusList[${getStatusListSize()}]")
        super.onActivityCreated(savedInstanceState)

        if (accountProvider.isAlreadyLogin()) {
            // The cache load runs only on a fresh, empty list for a logged-in account, so
            // recreating a populated view does not reload.
            if (mStatusList.size == 0) {
                //
                // キャッシュファイルからリスト一覧を読み込むタスク発行
                //

                // 表示中のfragmentなら10ms後、そうでなければ300ms後
                val delayMillis = if (isCurrentFragment()) 10L else 300L
                // The posted load checks the pane type when it runs. Other pane types post a
                // no-op. The cache task is not registered as the current task.
                mHandler.postDelayed({
                    when (mPaneInfo.type) {
                        PaneType.LISTS, PaneType.LISTS_SUBSCRIPTIONS -> {
                            // ユーザーリスト
                            val task = ListsCacheFileLoadTask(this, mPaneInfo)
                            task.parallelExecute()
                        }
                        else -> {}
                    }
                }, delayMillis)
            }
        }
        MyLog.iWithElapsedTime("startupseq[{elapsed}ms] ListsTimelineFragment.onActivityCreated done [$mPositionInViewPager][$mPaneTitle]", C.sStartedAt)
    }

    override fun onListItemClickLogic(data: ListData, view: View, i: Int) {
        // Only list rows react to taps. The cast is safe because the LIST type is paired with
        // UserlistListData rows.
        when (data.type) {
            ListData.Type.LIST -> {
                // ユーザーリスト
                val userList = (data as UserlistListData).list
                onListItemUserListClickLogic(userList, view, i)
            }
            else -> {}
        }
    }

    /**
     * Does nothing when detached. Otherwise the rows are cleared even for pane types that start no
     * load.
     */
    override fun onRefresh() {
        MyLog.dd("[${mPaneTitle}]")
        if (activity != null) {
            // リスト初期化
            mStatusList.clear()
            // The id set must be cleared along with the rows. Otherwise every reloaded list would
            // be treated as a duplicate and skipped.
            mLoadedIdSet.clear()
            mAdapter?.notifyDataSetChanged()

            // Only list pane types start a network reload. That task is registered as current, so
            // list actions are refused while it runs.
            when (mPaneInfo.type) {
                PaneType.LISTS, PaneType.LISTS_SUBSCRIPTIONS -> {
                    // ユーザーリスト
                    val task = UserListsLoadTask(this)
                    task.parallelExecute()
                    setCurrentTask(task)
                }
                else -> {}
            }
        }
    }

    /**
     * New results are always appended at the current end of the list.
     */
    @Synchronized
    fun reflectNewUserListDataToList(userLists: ResponseList<UserList>?) {
        synchronized(this) {
            // Without an adapter the call returns before looking at the results, so those results
            // are not added.
            mAdapter ?: let {
                MyLog.ww("mAdapter is null")
                return
            }
            // A null response is ignored without logging.
            userLists ?: return

            // スクロール位置の保存
            val scrollInfo = RecyclerViewUtil.getScrollInfo(mRecyclerView)

            // 新しく取得されたデータをリストに追加
            addNewUserListDataToList(userLists, mStatusList.size)
            // The whole data set is refreshed, and the scroll position captured beforehand is then
            // reapplied, so the viewport stays in place.
            mAdapter?.notifyDataSetChanged()

            // スクロール位置の復元
            val thisTime = System.currentTimeMillis()
            RecyclerViewUtil.restoreScrollPos(activity, mRecyclerView, scrollInfo)
            MyLog.ddWithElapsedTime("restored scroll pos elapsed[{elapsed}ms]", thisTime)
        }
    }
}
