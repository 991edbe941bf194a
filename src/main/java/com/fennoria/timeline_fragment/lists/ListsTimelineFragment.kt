/*
 * Shows a pane of user lists and lets the user act on each list. Loading runs in the background:
 * onActivityCreated starts a cache load when the pane is empty, and onRefresh clears the pane and
 * starts a full reload. Results come back through reflectNewUserListDataToList, which calls
 * addNewUserListDataToList to insert them and then restores the scroll position. Tapping a list
 * row opens an icon menu; its entries either start another screen with a request code or ask for
 * confirmation and then run a task. Such a task is kept in currentTask, and isCurrentJobRunning
 * stops a second one from starting while it runs. mStatusList and mLoadedIdSet are filled and
 * cleared together, so a list id is shown at most once.
 */
package com.fennoria.timeline_fragment.lists

import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import c.b.a.a.a.IconSet
import c.b.a.a.a.IconType

import com.fennoria.common.util.PrefUtil
import com.fennoria.core.C
import com.fennoria.domain.MenuAction
import com.fennoria.core.bridge.CoreActivityProvider
import com.fennoria.core.bridge.CoreBridge
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.UserlistListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.FuncColor
import com.fennoria.domain.LabelColor
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPColor
import com.fennoria.domain.FennoRiaType
import com.fennoria.timeline_fragment.R
import com.fennoria.timeline_fragment.lists.usecase.ListsCacheFileLoadTask
import com.fennoria.timeline_fragment.lists.usecase.ListsSubscribeUnscribeDeleteTask
import com.fennoria.timeline_fragment.lists.usecase.SetAllListMemberColorLabelTask
import com.fennoria.timeline_fragment.lists.usecase.UserListsLoadTask
import com.fennoria.timeline_fragment.timeline.TimelineFragment
import com.fennoria.timeline_fragment.timeline.presenter.ListItemClickMenuManager
import com.fennoria.timeline_fragment_api.ListsTimelineFragmentInterface

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog

import twitter4j.ResponseList
import twitter4j.UserList

class ListsTimelineFragment : TimelineFragment(), ListsTimelineFragmentInterface, SwipeRefreshLayout.OnRefreshListener {
    /**
     * The running-job check is made when Yes is tapped, not when the dialog opens, so a task
     * started while this dialog is open still blocks the delete.
     */
    private fun doDeleteUserList(list: UserList) {
        MyAlertDialog.Builder(activity)
            .setMessage(R.string.delete_list_confirm_message)
            .setPositiveButton(R.string.common_yes) { _, _ ->
                if (isCurrentJobRunning) {
                    Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                val task = ListsSubscribeUnscribeDeleteTask(this@ListsTimelineFragment, list, MenuAction.Delete)
                task.parallelExecute()
                // Stored after it starts so that later isCurrentJobRunning checks see this task.
                currentTask = task
            }.setNegativeButton(R.string.common_no, null)
            .show()
    }

    /**
     * Opens the list's own timeline for this pane's account; the result comes back under request
     * code 104.
     */
    private fun doOpenUserList(list: UserList) {
        // ユーザーリストを開く
        val intent = CoreBridge.createFennoRiaIntent(activity, FennoRiaType.USERLIST, mPaneInfo.accountId)
        intent.putExtra("LIST_ID", list.id)
        intent.putExtra("LIST_NAME", list.name)
        // Only called from the menu built inside list.user?.let, so the owner is not null here.
        intent.putExtra("TARGET_DATA", list.user.screenName)
        startActivityForResult(intent, 104)
    }

    /**
     * Opens the member list for the list's owner and id, with request code 107.
     */
    private fun doShowListMembers(list: UserList) {
        // リストメンバーを表示する
        val intent = CoreBridge.createFennoRiaIntent(activity, FennoRiaType.LIST_MEMBER, mPaneInfo.accountId)
        intent.putExtra("SCREEN_NAME", list.user.screenName)
        intent.putExtra("LIST_ID", list.id)
        startActivityForResult(intent, 107)
    }

    /**
     * Opens the list's subscribers with request code 108; the menu offers this only when the list
     * has at least one subscriber.
     */
    private fun doShowListSubscribers(list: UserList) {
        // リストの購読者を表示
        val intent = CoreBridge.createFennoRiaIntent(activity, FennoRiaType.LIST_SUBSCRIBERS, mPaneInfo.accountId)
        intent.putExtra("SCREEN_NAME", list.user.screenName)
        intent.putExtra("LIST_ID", list.id)
        startActivityForResult(intent, 108)
    }

    /**
     * Uses the same confirm, check and start sequence as delete, with the Subscribe action.
     */
    private fun doSubscribeUserList(list: UserList) {
        // リストを購読する
        MyAlertDialog.Builder(activity)
            .setMessage(R.string.subscribe_list_confirm_message)
            .setPositiveButton(R.string.common_yes) { _, _ ->
                if (isCurrentJobRunning) {
                    Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                val task = ListsSubscribeUnscribeDeleteTask(this@ListsTimelineFragment, list, MenuAction.Subscribe)
                task.parallelExecute()
                currentTask = task
            }.setNegativeButton(R.string.common_no, null)
            .show()
    }

    /**
     * Uses the same sequence with the Unscribe action.
     */
    private fun doUnscribeUserList(list: UserList) {
        // リストの購読を解除
        MyAlertDialog.Builder(activity)
            .setMessage(R.string.unscribe_list_confirm_message)
            .setPositiveButton(R.string.common_yes) { _, _ ->
                if (isCurrentJobRunning){
                    Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                val task = ListsSubscribeUnscribeDeleteTask(this@ListsTimelineFragment, list, MenuAction.Unscribe)
                task.parallelExecute()
                currentTask = task
            }.setNegativeButton(R.string.common_no, null)
            .show()
    }


    /**
     * Builds the tap menu for one list; entries appear in the order of the addMenu calls. Nothing
     * is shown if the list has no owner or the fragment is detached.
     */
    private fun onListItemUserListClickLogic(list: UserList, view: View, position: Int) {
        MyLog.dd("[$position]")
        list.user?.let { user ->
            activity?.let { activity ->
                val dialogBuilder = iconProvider.createIconAlertDialogBuilder(activity)
                // ユーザーリストを開く
                dialogBuilder.setTitle(list.fullName)
                dialogBuilder.addMenu(list.name, IconType.NUMBERED_LIST, FuncColor.view) {
                    doOpenUserList(list)
                }

                // menu_show_list_member
                dialogBuilder.addMenu(R.string.menu_show_list_member, IconType.USERS, FuncColor.view) {
                    doShowListMembers(list)
                }

                // リスト購読者
                if (list.subscriberCount >= 1) {
                    dialogBuilder.addMenu(R.string.menu_show_list_subscribers, IconType.USERS, FuncColor.view) {
                        doShowListSubscribers(list)
                    }
                }

                // リスト編集/削除
                try {
                    // An owner equal to the tab account gives edit and delete entries; any other
                    // owner gives unsubscribe if already following, else subscribe. An exception
                    // here is only logged, and the rest of the menu is still built.
                    if (user.screenName == tabAccountScreenName) {
                        // 自分をキーとするリスト → 編集/削除を選択可能
                        dialogBuilder.addMenu(R.string.menu_list_edit, IconType.PENCIL, FuncColor.twitterAction) {
                            // リスト編集
                            val intent = CoreActivityProvider.createListEditActivityIntent(requireActivity(), list.id)
                            // The edit screen's result comes back under request code 106.
                            startActivityForResult(intent, 106)
                        }
                        dialogBuilder.addMenu(R.string.menu_list_delete, IconType.TRASH, FuncColor.twitterActionDelete) {
                            doDeleteUserList(list)
                        }
                    } else {
                        // 他人をキーとするリスト → 購読/購読解除を選択可能
                        if (list.isFollowing) {
                            // 購読中 → 購読解除を表示
                            dialogBuilder.addMenu(R.string.menu_list_unscribe, IconType.STAR_EMPTY, FuncColor.twitterActionDelete) {
                                doUnscribeUserList(list)
                            }
                        } else {
                            // 未購読 → 購読するを表示
                            dialogBuilder.addMenu(R.string.menu_list_subscribe, IconType.STAR, FuncColor.twitterAction) {
                                doSubscribeUserList(list)
                            }
                        }
                    }
                } catch (e: Exception) {
                    MyLog.e(e)
                }

                // ユーザーメニューを追加
                ListItemClickMenuManager(this).addUserMenu(dialogBuilder, user)

                // menu_share_lists
                dialogBuilder.addMenu(R.string.menu_share_lists, IconType.SHARE, FuncColor.share) {
                    // Builds the share link by prefixing the list's uri with the site host, for
                    // example a uri of "/owner/lists/name" becomes the full page address.
                    fennoRiaActivity?.openExternalBrowser("https://twitter.com" + list.uri)
                }
                // ホームに追加
                dialogBuilder.addMenu(R.string.menu_add_user_list_to_home, IconType.ADD_TO_LIST, FuncColor.config) {
                    fennoRiaActivity?.let {
                        // Adds the list as a home tab under AccountId.DEFAULT, not
                        // mPaneInfo.accountId.
                        it.mainUseCaseProvider.addHomeTabUseCase.target(it).addUserListToHome(list, AccountId.DEFAULT)
                    }
                }

                // menu_set_all_color_label カラーラベルを一括設定
                dialogBuilder.addMenu(R.string.menu_set_all_color_label, IconType.LAYOUT, LabelColor.LABEL_COLOR_DEFAULT) {
                    showColorLabelSettingForAllListMember(list)
                }

                val dialog = dialogBuilder.create()
                dialog.show()
                // Only this top menu is kept in currentDialog; the color-label dialogs opened from
                // it are not.
                currentDialog = dialog
            }
        }
    }

    /**
     * Asks for confirmation before labelling every member of the list. A null colorInfo means
     * clear all labels. This task is started without the running-job check and is not stored in
     * currentTask.
     */
    private fun showColorLabelConfirmDialog(list: UserList, colorInfo: LabelColor.ColorInfo?) {
        val activity = activity ?: return
        val pref = PrefUtil.getSharedPreferences(activity)

        // 実行してもよいかユーザに確認する
        // 「このリストの全ﾕｰｻﾞにﾗﾍﾙ付けますか？」「全員のﾗﾍﾙを消しますか？」
        val msg: String
        if (colorInfo == null) {
            // 全てのラベルをキャンセル
            msg = getString(R.string.cancel_all_color_labels_in_list, "" + list.memberCount.toString())
        } else {
            val colorName = colorInfo.getColorName(activity, pref)
            msg = getString(R.string.set_all_color_labels_in_list, "" + list.memberCount.toString(), colorName)
        }
        MyAlertDialog.Builder(activity)
            .setTitle(list.fullName)
            .setMessage(msg)
            .setPositiveButton(R.string.common_ok) { _, _ ->
                val task = SetAllListMemberColorLabelTask(this, colorInfo, list.id)
                task.parallelExecute()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /**
     * Opens a submenu whose first entry clears all labels, followed by one entry per label color;
     * each entry leads to the confirmation dialog.
     */
    private fun showColorLabelSettingForAllListMember(list: UserList) {
        activity?.let { activity ->
            val dialogBuilder = iconProvider.createIconAlertDialogBuilder(activity)
            dialogBuilder.setTitle(list.fullName)

            // カラーラベルを全て解除 menu_cancel_color_label_short
            dialogBuilder.addMenu(R.string.menu_cancel_color_label_short, IconSet.STOP, TPColor.COLOR_TRANSPARENT) {
                showColorLabelConfirmDialog(list, null) // 全てのラベルをキャンセル
            }

            // カラーラベルの種類
            val pref = PrefUtil.getSharedPreferences(activity)
            for (colorInfo in LabelColor.allColorInfo) {
                // Colors with no name for the current preferences are left out of the menu.
                val colorName = colorInfo.getColorName(activity, pref) ?: continue
                dialogBuilder.addMenu(colorName, IconSet.STOP, colorInfo.color) {
                    showColorLabelConfirmDialog(list, colorInfo)
                }
            }

            val dialog = dialogBuilder.create()
            dialog.show()
        }
    }

    /**
     * Inserts fetched lists at position, skipping ids already loaded. For example, with
     * mStatusList of [A, B, C, spacer] and position 4, if removing the spacer leaves 3 items,
     * insertPosition becomes min(4, 3) = 3. With a result of X and Y where Y is already loaded, X
     * goes in at 3, dupCount becomes 1, and the spacer is added back, giving [A, B, C, X, spacer].
     * An empty result leaves the list and spacer untouched.
     */
    fun addNewUserListDataToList(result: List<UserList>, position: Int) {
        val startMs = System.currentTimeMillis()
        var dupCount = 0
        var insertPosition = position

        MyLog.ii("result[" + result.size + "]")
        if (result.isNotEmpty()) {

            val myScreenName = tabAccountScreenName // 自分のスクリーン名

            // 自分が作成したリストを先頭にする
            val sortedResult = try {
                // Puts lists owned by the tab account first. Within each group, b.compareTo(a)
                // reverses the natural UserList order. If the comparator breaks the sort contract,
                // Java's sort can throw IllegalArgumentException; the catch logs every entry and
                // then rethrows.
                result.sortedWith(Comparator { a, b ->
                    MyLog.dd("sorting...[" + a.fullName + "] vs [" + b.fullName + "]")

                    // この辺NULLチェック
                    val aUser = a.user
                    // A null owner or a null tab screen name counts as not mine, so such lists
                    // sort after the mine group.
                    val aIsMine = (aUser != null && myScreenName != null && myScreenName == aUser.screenName)
                    val bUser = b.user
                    val bIsMine = (bUser != null && myScreenName != null && myScreenName == bUser.screenName)

                    if (aIsMine) {
                        if (!bIsMine) {
                            return@Comparator -1
                        }
                    } else if (bIsMine) {
                        return@Comparator 1
                    }

                    // 比較処理
                    return@Comparator b.compareTo(a)
                })
            } catch (e: IllegalArgumentException) {
                MyLog.ee(e.localizedMessage, e)
                MyLog.ee("myScreenName[$myScreenName]")
                for (i in result.indices) {
                    val target = result[i]
                    MyLog.ee("[$i]:[" + target.user + "]" + "[" + target.id + "]" + "[" + target.fullName + "]")
                }
                throw e
            }

            // 追加前に dummy ステータスを末尾から削除する
            removeLastDummySpacer()
            // Clamps position so that adding at the end stays valid after the spacer is removed.
            insertPosition = minOf(insertPosition, mStatusList.size)

            // いったんすべて追加する
            for (status in sortedResult) {
                MyLog.dd("sorted userlist: [" + status.id + "]")

                // Duplicates do not advance insertPosition, so the new lists stay next to each
                // other and in sorted order.
                if (mLoadedIdSet.contains(status.id)) {
                    MyLog.dd(" \u91cd\u8907:" + status.name)
                    dupCount++
                    continue
                }

                mStatusList.add(insertPosition, UserlistListData(status))
                mLoadedIdSet.add(status.id)
                insertPosition++
            }

            // dummy ステータスを末尾に追加する
            addDummySpacer()
        }

        // new counts every fetched list, duplicates included; the last bracket is the number
        // skipped.
        MyLog.ddWithElapsedTime("loaded: new[" + result.size + "] size[" + mStatusList.size + "][" + dupCount + "]" + " elapsed[{elapsed}" + "ms]", startMs)
    }

    /**
     * Starts a load only when an account is logged in and the pane is empty. Cache loading covers
     * only the two list pane types, and that task is not kept in currentTask.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        MyLog.dd("[$mPaneTitle], mStatusList[$statusListSize]")
        super.onActivityCreated(savedInstanceState)

        // ロード
        if (accountProvider.isAlreadyLogin) {
            if (mStatusList.size == 0) {
                // The pane on screen waits 10 ms and other panes wait 300 ms, so the visible pane
                // starts loading first.
                val delayMs: Long = if (isCurrentFragment) 10L else 300L
                mHandler.postDelayed({
                    when (mPaneInfo.type) {
                        PaneType.LISTS, PaneType.LISTS_SUBSCRIPTIONS -> {
                            // キャッシュファイルから読み込む
                            val task = ListsCacheFileLoadTask(this, mPaneInfo)
                            task.parallelExecute()
                        }
                        else -> {
                        }
                    }
                }, delayMs)
            }
        }

        MyLog.iWithElapsedTime("startupseq[{elapsed}" + "ms] ListsTimelineFragment.onActivityCreated done ["
                + mPositionInViewPager + "][" + mPaneTitle + "]", C.sStartedAt)
    }

    /**
     * Only LIST rows respond. The cast relies on rows of type LIST being UserlistListData.
     */
    override fun onListItemClickLogic(data: ListData, view: View, position: Int) {
        when (data.type) {
            ListData.Type.LIST -> {
                val userListListData = data as UserlistListData
                val list = userListListData.list
                onListItemUserListClickLogic(list, view, position)
            }
            else -> {
            }
        }
    }

    /**
     * Does nothing while detached. Both the list and the id set are cleared, so reloaded lists are
     * not skipped as duplicates. The adapter is notified at once so the emptied pane is drawn
     * before the reload task, kept in currentTask, returns.
     */
    override fun onRefresh() {
        MyLog.dd("[$mPaneTitle]")

        if (activity != null) {
            mStatusList.clear()
            mLoadedIdSet.clear()
            mAdapter?.notifyDataSetChanged()

            when (mPaneInfo.type) {
                PaneType.LISTS, PaneType.LISTS_SUBSCRIPTIONS -> {
                    val task = UserListsLoadTask(this)
                    task.parallelExecute()
                    currentTask = task
                }
                else -> {
                }
            }
        }
    }

    /**
     * Synchronized on the fragment, so overlapping result deliveries do not interleave changes to
     * mStatusList and mLoadedIdSet. A null adapter or a null list drops the result without
     * changing anything.
     */
    @Synchronized
    fun reflectNewUserListDataToList(list: ResponseList<UserList>?) {

        if (mAdapter == null) {
            MyLog.ww("mAdapter is null")
            return
        }

        if (list == null) {
            return
        }

        // Captured before inserting so the view can go back to where the user was after the full
        // redraw below.
        val scrollPos = RecyclerViewUtil.getScrollInfo(mRecyclerView)

        // リストを追加する
        addNewUserListDataToList(list, mStatusList.size)

        // 更新
        mAdapter?.notifyDataSetChanged()

        // 元の「最後に読み込んだデータ」の位置まで戻す
        run {
            val startMs = System.currentTimeMillis()
            RecyclerViewUtil.restoreScrollPos(activity, mRecyclerView, scrollPos)
            MyLog.ddWithElapsedTime("restored scroll pos elapsed[{elapsed}ms]", startMs)
        }
    }
}
