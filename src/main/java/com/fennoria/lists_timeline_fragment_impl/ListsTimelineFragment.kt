/*
 * Shows a pane of the account's user lists and the actions on them. Rows live in the inherited
 * mStatusList, and mLoadedIdSet records which list ids are already shown. On first display a cache
 * load fills the pane. A swipe refresh clears both collections and starts UserListsLoadTask, whose
 * results arrive through reflectNewUserListDataToList. Tapping a row opens a menu, and subscribe,
 * unsubscribe and delete each go through a confirmation dialog and then run as the fragment's
 * current task.
 */
package com.fennoria.lists_timeline_fragment_impl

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
import com.fennoria.domain.LabelColor
import com.fennoria.domain.MenuAction
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.FennoRiaType
import com.fennoria.lists_timeline_fragment_impl.usecase.ListsCacheFileLoadUseCase
import com.fennoria.lists_timeline_fragment_impl.usecase.ListsSubscribeUnscribeDeleteTask
import com.fennoria.lists_timeline_fragment_impl.usecase.SetAllListMemberColorLabelTask
import com.fennoria.lists_timeline_fragment_impl.usecase.UserListsLoadTask
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.timeline_fragment_api.ListsTimelineFragmentInterface
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.presenter.ListItemClickMenuManager
import com.fennoria.timeline_fragment_impl.R
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import twitter4j.ResponseList
import twitter4j.UserList

/**
 * Implementing SwipeRefreshLayout.OnRefreshListener lets the pull gesture call onRefresh, which
 * reloads the whole pane.
 */
class ListsTimelineFragment : TimelineFragment(), ListsTimelineFragmentInterface, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Asks for confirmation first. On yes, if another job is already running it only shows a
     * toast, so at most one task started from these dialogs runs at a time.
     */
    private fun doDeleteUserList(twitterList: UserList) {
        MyAlertDialog.Builder(activity)
                .setMessage(R.string.delete_list_confirm_message)
                .setPositiveButton(R.string.common_yes) { _, _ ->
                    if (isCurrentJobRunning()) {
                        Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                        return@setPositiveButton
                    }
                    // The task is registered with setCurrentTask after it starts, so later presses
                    // of this or the other dialogs see it through isCurrentJobRunning.
                    val currentTask = ListsSubscribeUnscribeDeleteTask(this, twitterList, MenuAction.Delete)
                    currentTask.parallelExecute()
                    setCurrentTask(currentTask)
                }
                .setNegativeButton(R.string.common_no, null)
                .show()
    }

    /**
     * Opens the list's own timeline in a new main activity for this pane's account. Request code
     * 104 tells this launch apart from 106, 107 and 108 used elsewhere in this class.
     */
    private fun doOpenUserList(twitterList: UserList) {
        val activity = requireActivity()
        val intent = activityProvider.createMainActivityIntent(activity, FennoRiaType.USERLIST, mPaneInfo.accountId)
        intent.putExtra("LIST_ID", twitterList.id)
        intent.putExtra("LIST_NAME", twitterList.name)
        // TARGET_DATA carries the list owner's screen name next to the list id and name.
        intent.putExtra("TARGET_DATA", twitterList.user.screenName)
        startActivityForResult(intent, 104)
    }

    /**
     * Same launch pattern as doOpenUserList, but it shows the list's members and uses request code
     * 107.
     */
    private fun doShowListMembers(twitterList: UserList) {
        val activity = requireActivity()
        val intent = activityProvider.createMainActivityIntent(activity, FennoRiaType.LIST_MEMBER, mPaneInfo.accountId)
        intent.putExtra("SCREEN_NAME", twitterList.user.screenName)
        intent.putExtra("LIST_ID", twitterList.id)
        startActivityForResult(intent, 107)
    }

    /**
     * Shows the list's subscribers with request code 108; it is only reachable when
     * subscriberCount is at least 1.
     */
    private fun doShowListSubscribers(twitterList: UserList) {
        val activity = requireActivity()
        val intent = activityProvider.createMainActivityIntent(activity, FennoRiaType.LIST_SUBSCRIBERS, mPaneInfo.accountId)
        intent.putExtra("SCREEN_NAME", twitterList.user.screenName)
        intent.putExtra("LIST_ID", twitterList.id)
        startActivityForResult(intent, 108)
    }

    /**
     * Same confirm, guard and current-task flow as doDeleteUserList, running the task with
     * MenuAction.Subscribe.
     */
    private fun doSubscribeUserList(twitterList: UserList) {
        MyAlertDialog.Builder(activity)
                .setMessage(R.string.subscribe_list_confirm_message)
                .setPositiveButton(R.string.common_yes) { _, _ ->
                    if (isCurrentJobRunning()) {
                        Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                        return@setPositiveButton
                    }
                    val currentTask = ListsSubscribeUnscribeDeleteTask(this, twitterList, MenuAction.Subscribe)
                    currentTask.parallelExecute()
                    setCurrentTask(currentTask)
                }
                .setNegativeButton(R.string.common_no, null)
                .show()
    }

    /**
     * Same confirm, guard and current-task flow as doDeleteUserList, running the task with
     * MenuAction.Unscribe.
     */
    private fun doUnscribeUserList(twitterList: UserList) {
        MyAlertDialog.Builder(activity)
                .setMessage(R.string.unscribe_list_confirm_message)
                .setPositiveButton(R.string.common_yes) { _, _ ->
                    if (isCurrentJobRunning()) {
                        Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                        return@setPositiveButton
                    }
                    val currentTask = ListsSubscribeUnscribeDeleteTask(this, twitterList, MenuAction.Unscribe)
                    currentTask.parallelExecute()
                    setCurrentTask(currentTask)
                }
                .setNegativeButton(R.string.common_no, null)
                .show()
    }

    /**
     * Builds the tap menu for one list. Entries are added in order: open, members, an optional
     * subscribers entry, an ownership-dependent block, user entries, share, add to home, and color
     * labels.
     */
    private fun onListItemUserListClickLogic(list: UserList, view: View, selectedIndex: Int) {
        MyLog.dd("[$selectedIndex]")

        // A list without an owner user, or a detached fragment, gets no menu at all.
        val userInListData = list.user ?: return
        val currentActivity = activity ?: return
        val builder = iconProvider.createIconAlertDialogBuilder(currentActivity)

        // title
        builder.setTitle(list.fullName)

        // list (main)
        builder.addMenu(list.name, TPIcons.listsView) {
            doOpenUserList(list)
        }

        // show list member
        builder.addMenu(R.string.menu_show_list_member, TPIcons.users) {
            doShowListMembers(list)
        }

        // show list subscribers
        if (list.subscriberCount >= 1) {
            builder.addMenu(R.string.menu_show_list_subscribers, TPIcons.users) {
                doShowListSubscribers(list)
            }
        }

        // edit, delete, etc ...
        try {
            // Exactly one branch applies. If the owner's screen name matches the tab account, edit
            // and delete are offered. Otherwise a followed list offers unsubscribe and any other
            // list offers subscribe. An exception here is only logged, and the rest of the menu is
            // still built.
            val myName = tabAccountScreenName
            when {
                userInListData.screenName == myName -> {
                    builder.addMenu(R.string.menu_list_edit, TPIcons.editList) {
                        val intent = activityProvider.createListEditActivityIntent(requireActivity(), list.id)
                        startActivityForResult(intent, 106)
                    }
                    builder.addMenu(R.string.menu_list_delete, TPIcons.delete) {
                        doDeleteUserList(list)
                    }
                }
                list.isFollowing -> {
                    builder.addMenu(R.string.menu_list_unscribe, FavLikeSelector.removeLikeIcon) {
                        doUnscribeUserList(list)
                    }
                }
                else -> {
                    builder.addMenu(R.string.menu_list_subscribe, FavLikeSelector.addLikeIcon) {
                        doSubscribeUserList(list)
                    }
                }
            }
        } catch (e: Exception) {
            MyLog.e(e)
        }

        // user
        ListItemClickMenuManager(this).addUserMenu(builder, userInListData)

        // share
        builder.addMenu(R.string.menu_share_lists, TPIcons.shareWithOtherApps) {
            // The share URL is the site root plus the list's uri path.
            fennoRiaActivity?.openExternalBrowser("https://twitter.com" + list.uri.toString())
        }

        // add tab
        builder.addMenu(R.string.menu_add_user_list_to_home, TPIcons.addToHomeTab) {
            fennoRiaActivity?.let {
                // The list is added as a home tab under AccountId.DEFAULT, not under this pane's
                // account.
                it.mainUseCaseProvider.addHomeTabUseCase.target(it).addUserListToHome(list, AccountId.DEFAULT)
            }
        }

        // set color labels
        builder.addMenu(R.string.menu_set_all_color_label, TPIcons.setColorLabel) {
            showColorLabelSettingForAllListMember(list)
        }

        val dialog = builder.create()
        dialog.show()
        // The dialog is recorded as the fragment's current dialog.
        setCurrentDialog(dialog)
    }

    /**
     * A null colorInfo means clearing labels, and the message then uses the cancel wording. The
     * list's memberCount is shown in both wordings. OK starts SetAllListMemberColorLabelTask for
     * the list id.
     */
    private fun showColorLabelConfirmDialog(list: UserList, colorInfo: LabelColor.ColorInfo?) {
        val activity = activity ?: return
        val sharedPreferences = PrefUtil.getSharedPreferences(activity)
        val message = if (colorInfo == null) {
            getString(R.string.cancel_all_color_labels_in_list, "" + list.memberCount.toString())
        } else {
            getString(R.string.set_all_color_labels_in_list,
                    "" + list.memberCount.toString(),
                    colorInfo.getColorName(activity, sharedPreferences))
        }
        MyAlertDialog.Builder(activity)
                .setTitle(list.fullName)
                .setMessage(message)
                .setPositiveButton(R.string.common_ok) { _, _ ->
                    SetAllListMemberColorLabelTask(this, colorInfo, list.id)
                            .parallelExecute()
                }
                .setNegativeButton(R.string.common_cancel, null)
                .show()
    }

    /**
     * Offers a clear entry drawn with a transparent color, followed by one entry per label color.
     * Each entry leads to showColorLabelConfirmDialog.
     */
    private fun showColorLabelSettingForAllListMember(list: UserList) {
        val activity = activity ?: return
        val builder = iconProvider.createIconAlertDialogBuilder(activity)

        // title
        builder.setTitle(list.fullName)

        // cancel
        builder.addMenu(R.string.menu_cancel_color_label_short, TPIcons.colorSampleIcon, TPColor.COLOR_TRANSPARENT) {
            showColorLabelConfirmDialog(list, null)
        }

        // each label details
        val sharedPreferences = PrefUtil.getSharedPreferences(activity)
        for (colorInfo in LabelColor.allColorInfo) {
            // Colors whose name resolves to null are left out of the menu.
            val label = colorInfo.getColorName(activity, sharedPreferences) ?: continue
            builder.addMenu(label, TPIcons.colorSampleIcon, colorInfo.color) {
                showColorLabelConfirmDialog(list, colorInfo)
            }
        }

        builder.create().show()
    }

    /**
     * Sorts the incoming lists, drops ids already loaded, and inserts the rest as UserlistListData
     * rows. The insertion starts at addIndexStartPosition, and a trailing dummy spacer is kept at
     * the end.
     */
    fun addNewUserListDataToList(result: List<UserList>, addIndexStartPosition: Int) {
        val startElapsedTime = System.currentTimeMillis()
        MyLog.ii("result[" + result.size + "]")

        var skipCount = 0
        if (result.isNotEmpty()) {
            val myScreenName = tabAccountScreenName
            // 自分のリストを先頭に並べる
            val sortedResult = try {
                // The account's own lists come first, and each group is ordered by the reverse of
                // UserList.compareTo. For example, with A mine, B not mine and C mine, both A and
                // C precede B.
                result.sortedWith(object : Comparator<UserList> {
                    override fun compare(lhs: UserList, rhs: UserList): Int {

                        MyLog.dd("sorting...[" + lhs.fullName + "] vs [" + rhs.fullName + "]")
                        val lhsUser = lhs.user
                        val rhsUser = rhs.user
                        var mine1 = false
                        var mine2 = false

                        // A list counts as mine only when its user and the account screen name are
                        // both non-null and equal.
                        if (lhsUser != null && myScreenName != null && myScreenName == lhsUser.screenName) {
                            mine1 = true
                        }
                        if (rhsUser != null && myScreenName != null && myScreenName == rhsUser.screenName) {
                            mine2 = true
                        }
                        if (mine1) {
                            if (!mine2) {
                                return -1
                            }
                        } else if (mine2) {
                            return 1
                        }
                        // This is reached when both lists are mine or neither is.
                        return rhs.compareTo(lhs)
                    }
                })
            } catch (e: IllegalArgumentException) {
                // 何らかの要因で回避できない場合には、ログを出してrethrowする
                MyLog.ee(e.localizedMessage, e)
                // If sorting throws IllegalArgumentException, the account name and every input
                // list are logged before the exception is rethrown.
                MyLog.ee("myScreenName[$myScreenName]")
                for (i in result.indices) {
                    val status = result[i]
                    MyLog.ee("[$i]:[" + status.user + "][" + status.id + "][" + status.fullName + "]")
                }
                throw e
            }

            // 末尾にあるダミースペーサを除去する
            removeLastDummySpacer()

            // リストに追加
            var index = minOf(addIndexStartPosition, mStatusList.size)
            // Insertion starts at min(addIndexStartPosition, size), computed after the spacer is
            // removed. For example, a start of 5 with 5 rows including the spacer becomes 4 once
            // the spacer is gone, so new rows append at the end.
            for (twitterList in sortedResult) {
                MyLog.dd("sorted userlist: [" + twitterList.id + "]")

                // 重複チェック
                if (mLoadedIdSet.contains(twitterList.id)) {
                    // Ids already in mLoadedIdSet are skipped and counted in skipCount for the
                    // log. This also removes duplicates within the same batch, because each id is
                    // recorded as it is added.
                    MyLog.dd(" 重複:" + twitterList.name)
                    skipCount++
                    continue // 重複しているのでスキップ
                }

                val listDataList = UserlistListData(twitterList)

                // index advances after each insert, so the new rows stay consecutive and keep the
                // sorted order.
                mStatusList.add(index, listDataList)

                // ロード済みIDを登録する
                mLoadedIdSet.add(twitterList.id)

                index++
            }

            // 末尾にダミースペーサを追加する
            addDummySpacer()
        }

        MyLog.ddWithElapsedTime(
            "loaded: new[" + result.size + "] size[" + mStatusList.size + "][" + skipCount + "] elapsed[{elapsed}ms]",
            startElapsedTime
        )
    }

    /**
     * Runs the first load only when logged in and the pane is still empty. It waits 10 ms for the
     * current fragment and 300 ms otherwise.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        MyLog.dd("[$mPaneTitle], mStatusList[$statusListSize]")
        super.onActivityCreated(savedInstanceState)

        // ログイン済みなら初回ロードする
        if (accountProvider.isAlreadyLogin && mStatusList.isEmpty()) {
            // キャッシュを読み込む
            val delayMillis = if (isCurrentFragment()) 10L else 300L
            // Only the LISTS and LISTS_SUBSCRIPTIONS panes load here, and they read from the cache
            // only. Any other pane type starts nothing.
            when (mPaneInfo.type) {
                PaneType.LISTS, PaneType.LISTS_SUBSCRIPTIONS -> {
                    // cache-only
                    launch(coroutineContext) {
                        delay(delayMillis) // wait
                        // The use case receives this fragment and the pane info once the delay has
                        // passed.
                        ListsCacheFileLoadUseCase(this@ListsTimelineFragment, mPaneInfo).startAsync()
                    }
                }
            }
        }
        MyLog.iWithElapsedTime(
            "startupseq[{elapsed}ms] ListsTimelineFragment.onActivityCreated done ["
                    + mPositionInViewPager + "][" + mPaneTitle + "]", C.sStartedAt
        )
    }

    // override from TimelineFragment
    override fun onListItemClickLogic(statusListData: ListData, view: View, selectedIndex: Int) {
        // Rows with a null type are ignored, and only LIST rows open a menu. The cast relies on
        // LIST rows being UserlistListData, which addNewUserListDataToList creates.
        val dataType = statusListData.type ?: return
        when (dataType) {
            ListData.Type.LIST -> {
                val item = statusListData as UserlistListData
                onListItemUserListClickLogic(item.list, view, selectedIndex)
            }
            else -> return
        }
    }

    /**
     * Does nothing when the fragment has no activity.
     */
    override fun onRefresh() {
        MyLog.dd("[$mPaneTitle]")

        if (this.activity == null) {
            return
        }

        // 表示クリアする
        mStatusList.clear()
        // The id set is cleared together with the rows. Without this, every reloaded list would be
        // skipped as a duplicate.
        mLoadedIdSet.clear()

        // アダプタに通知する
        mAdapter?.notifyDataSetChanged()

        // Only the two list pane types start a network load, registered as the current task.
        when (mPaneInfo.type) {
            PaneType.LISTS, PaneType.LISTS_SUBSCRIPTIONS -> {
                // ユーザリストのロード
                val currentTask = UserListsLoadTask(this)
                currentTask.parallelExecute()
                setCurrentTask(currentTask)
            }
        }
    }

    // ユーザリスト一覧をリストに登録する（表示更新する）
    @Synchronized
    fun reflectNewUserListDataToList(data: ResponseList<UserList>?) {
        // Results are dropped when there is no adapter to notify or the data is null.
        if (mAdapter == null) {
            MyLog.ww("mAdapter is null")
            return
        }
        if (data == null) {
            return
        }

        // The scroll position is captured before the rows change, so it can be restored after
        // notifyDataSetChanged.
        val currentScrollInfo = RecyclerViewUtil.getScrollInfo(mRecyclerView)

        val lastCount = mStatusList.size
        // Passing the current size appends the new rows after the existing ones, because
        // addNewUserListDataToList clamps the start once the spacer is removed.
        addNewUserListDataToList(data, lastCount)
        mAdapter?.notifyDataSetChanged()

        val startTime = System.currentTimeMillis()
        RecyclerViewUtil.restoreScrollPos(activity, mRecyclerView, currentScrollInfo)
        MyLog.ddWithElapsedTime("restored scroll pos elapsed[{elapsed}ms]", startTime)
    }
}
