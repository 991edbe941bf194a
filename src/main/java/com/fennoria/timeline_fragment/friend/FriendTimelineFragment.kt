/*
 * Shows a pane of Twitter users (follows, followers, blocks, list members or subscribers, color
 * label members), fetched page by page by background tasks and appended to the shared mStatusList.
 * onRefresh starts a first-page task chosen by pane type. Loaded pages are merged by
 * reflectNewUserDataToList (cursor paging) or reflectNewUserDataToListForColorLabel (offset
 * paging). Each merge strips the trailing spacer and pager, appends users whose ids are not yet in
 * mLoadedIdSet, adds a CursorListData pager if more remain, then re-adds the spacer, refreshes the
 * adapter and restores the scroll position. Tapping a pager goes through firePager to start the
 * next page from its cursor, and long-pressing a user row opens a menu of scroll, mute and block
 * actions.
 */
package com.fennoria.timeline_fragment.friend

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fennoria.core.C
import com.fennoria.shared_core.TPConfig
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.core_tw.listdata.CursorListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.RetweetUserListData
import com.fennoria.db_api.listdata.UserListData
import com.fennoria.domain.FuncColor
import com.fennoria.domain.PaneType
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.IconType
import com.fennoria.icon_api.IconUtil
import com.fennoria.timeline_fragment.R
import com.fennoria.timeline_fragment.friend.usecase.ColorLabelMemberLoadTask
import com.fennoria.timeline_fragment.friend.usecase.FriendLoadTask
import com.fennoria.timeline_fragment.timeline.TimelineFragment
import com.fennoria.timeline_fragment.timeline.presenter.ShowBlockSpamMenuPresenter
import com.fennoria.timeline_fragment.timeline.usecase.MuteUserUseCase
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkConfig
import twitter4j.PagableResponseList
import twitter4j.ResponseList
import twitter4j.User

class FriendTimelineFragment : TimelineFragment(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Inserts each user whose id is not yet in mLoadedIdSet at consecutive positions from
     * startIndex, and records the id so a later page that repeats it is skipped; returns how many
     * were skipped. Example: ids 1, 2, 3 with 2 already loaded and startIndex 10 put 1 at 10 and 3
     * at 11, and return 1. An empty list returns 0.
     */
    private fun appendToStatusList(list: ResponseList<User>, startIndex: Int): Int {
        var index = startIndex
        var countDuplicate = 0
        if (list.size >= 1) {
            for (user in list) {
                if (mLoadedIdSet.contains(user.id)) {
                    MyLog.dd("重複:" + user.name)
                    countDuplicate++
                    continue
                }
                mStatusList.add(index, UserListData(user))
                mLoadedIdSet.add(user.id)
                index++
            }
        }
        return countDuplicate
    }

    /**
     * Builds the long-press menu for one user row. A null user gives an empty userName and leaves
     * out the title and the block/spam entry, but the scroll and mute entries are still added. It
     * always returns true, so the press counts as consumed even when no activity is attached and
     * nothing is shown.
     */
    private fun onListItemUserLongClickLogic(user: User?, selectedView: View, position: Int): Boolean {
        val userName = user?.screenName ?: ""
        val activity: FragmentActivity? = getActivity()
        if (activity != null) {

            val dialog: IconAlertDialogBuilder = iconProvider.createIconAlertDialogBuilder(activity)
            if (user != null) {
                dialog.setTitle("@$userName")
            }
            dialog.addMenu(R.string.menu_scroll_to_top, IconType.UP, FuncColor.view) { onClickToolbarScrollToTopButton() }
            dialog.addMenu(
                R.string.menu_scroll_to_bottom,
                IconType.DOWN,
                FuncColor.view
            ) { onClickToolbarScrollToBottomButton() }
            dialog.addMenu(R.string.menu_mute, IconType.MUTE, FuncColor.twitterActionDelete) {
                val muuc = MuteUserUseCase(this@FriendTimelineFragment)
                muuc.confirmUserMute(userName)
            }
            if (user != null) {
                dialog.addMenu(
                    R.string.menu_misc_block_mute,
                    IconType.THREE_DOTS,
                    FuncColor.twitterActionDelete
                ) {
                    val presenter = ShowBlockSpamMenuPresenter(this@FriendTimelineFragment)
                    presenter.showUserBlockSpamMenu(user)
                }
            }

            // Debug-only entry that shows the user id in its label and has no click action.
            if (TkConfig.debugMode) {
                dialog.addMenu(
                    getString(R.string.menu_debug) + ":userId[" + user?.id + "]",
                    IconType.INFO,
                    FuncColor.twiccaDebug
                ) {
                }
            }

            dialog.create().show()
        }
        return true // consumed
    }

    /**
     * Starts loading the page that a pager row points to, and refuses with a toast while another
     * job is running. Color label panes take the cursor as an Int offset, and other panes take the
     * raw cursor. The task is registered as the current task, and the pager is marked loading and
     * redrawn so it shows progress until a merge replaces it.
     */
    private fun startNextCursor(data: CursorListData, position: Int) {
        if (isCurrentJobRunning) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        var task: MyTwitterAsyncTaskWithInstanceFragment
        val paneInfo = mPaneInfo
        val type = paneInfo.type
        when (type) {
            PaneType.COLOR_LABEL_MEMBER -> {
                task = ColorLabelMemberLoadTask(this, data.cursor.toInt(), firebaseAnalytics)
                task.parallelExecute()
            }
            else -> {
                task = FriendLoadTask(this, data.cursor, firebaseAnalytics)
                task.parallelExecute()
            }
        }
        setCurrentTask(task)
        data.pagerLoading = true
        notifyAdapterItemChanged(position)
    }

    override fun firePager(data: ListData, position: Int) {
        // The cast assumes every pager row is a CursorListData; any other ListData here throws
        // ClassCastException.
        startNextCursor(data as CursorListData, position)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        MyLog.dd("[" + mPaneTitle + "], mStatusList[" + statusListSize + "]")
        super.onActivityCreated(savedInstanceState)
        val activity: FragmentActivity? = activity
        if (activity != null) {

            // リスト/通知タブのプロフィール表示切り替えボタン対応
            if (mPaneInfo.type.isUserListTypeWithLatestTweet &&
                view != null
            ) {
                // Only pane types that are user lists with the latest tweet get the floating
                // button. A click flips the global TPConfig flag, saves it and refreshes every
                // tab, so the change reaches all panes and not just this one.
                val button =
                    requireView().findViewById<View?>(R.id.floating_command_button) as ImageButton
                button.visibility = View.VISIBLE
                button.setImageDrawable(
                    IconUtil.createIconicFontDrawable(
                        activity,
                        IconType.SWITCH,
                        C.PROFILE_SWITCH_ICON_SIZE_DIP,
                        FuncColor.DEFAULT_VIEW
                    )
                )
                button.setOnClickListener {
                    TPConfig.showProfileOnUserListTimeline = !TPConfig.showProfileOnUserListTimeline
                    TPConfig.save(activity)
                    fennoRiaActivity?.updateAllTabs()
                }
            }
            val type = mPaneInfo.type
            // User search panes wait for a manual reload, and all other types reload after 500 ms
            // through mHandler.
            when (type) {
                PaneType.SEARCH_USER -> {
                    // 手動リロード待ち
                }
                else -> mHandler.postDelayed({ doReload() }, 500 /*msec*/)
            }

            // #startupseq
            MyLog.iWithElapsedTime(
                "startupseq[{elapsed}ms] FriendTimelineFragment.onActivityCreated done ["
                        + mPositionInViewPager
                        + "][" + mPaneTitle + "]", C.sStartedAt
            )
        }
    }

    override fun onListItemLongClickLogic(data: ListData, view: View, position: Int): Boolean {
        // Ignored while multi-touch zooming; returning false leaves the press unconsumed.
        if (mMultiTouchZoomingFlag) {
            return false // 無視
        }
        MyLog.dd("[" + data.type + "][" + data.id + "][" + data.recordId + "]")
        // USER and RT_USER rows open the user menu, and every other type falls through to the
        // parent handler.
        when (data.type) {
            ListData.Type.USER -> {
                val user = (data as UserListData).user
                return onListItemUserLongClickLogic(user, view, position)
            }
            ListData.Type.RT_USER -> {
                val user = (data as RetweetUserListData).user
                return onListItemUserLongClickLogic(user, view, position)
            }
            else -> {
            }
        }
        return super.onListItemLongClickLogic(data, view, position)
    }

    /**
     * Loads the first page. Follow, follower, block and list pane types start from cursor -1, the
     * Twitter first-page cursor, and color label panes start from offset 0. Other types return
     * without starting or registering a task, so pull-to-refresh does nothing for them.
     */
    override fun onRefresh() {
        MyLog.d("FriendTimelineFragment.onRefresh [$mPaneTitle]")
        if (activity == null) {
            return
        }
        var task: MyTwitterAsyncTaskWithInstanceFragment
        val paneInfo = mPaneInfo
        val type = paneInfo.type
        when (type) {
            PaneType.FOLLOW, PaneType.FOLLOWER, PaneType.BLOCKS, PaneType.LIST_MEMBER, PaneType.LIST_SUBSCRIBERS -> {
                task = FriendLoadTask(this, -1, firebaseAnalytics)
                task.parallelExecute()
            }
            PaneType.COLOR_LABEL_MEMBER -> {
                task = ColorLabelMemberLoadTask(this, 0, firebaseAnalytics)
                task.parallelExecute()
            }
            else -> return
        }
        setCurrentTask(task)
    }

    /**
     * Merges one cursor-paged result. It returns early with a null adapter. A null result clears
     * the loading flag on every cursor pager so it can be tapped again. The scroll position is
     * captured before any rows change and restored after the adapter refresh, so appending does
     * not make the list jump.
     */
    @Synchronized
    fun reflectNewUserDataToList(users: PagableResponseList<User>?, position: Long) {
        if (mAdapter == null) {
            MyLog.ww("mAdapter is null") // DEBUG
            return
        }
        if (users == null) {
            setAllPagerObjectsNotLoading(ListData.Type.CURSOR)
            return
        }
        val scrollInfo = RecyclerViewUtil.getScrollInfo(mRecyclerView)
        val t = System.currentTimeMillis()
        // Remove last dummy spacer and pager
        removeLastDummySpacerAndPager()
        MyLog.ddWithElapsedTime("remove last pager: elapsed[{elapsed}ms]", t)

        // 取得データの格納
        val countDuplicate = appendToStatusList(users, mStatusList.size)
        MyLog.ddWithElapsedTime(
            "loaded: new[" + users.size
                    + "] size[" + mStatusList.size + "][" + countDuplicate
                    + "] elapsed[{elapsed}ms]", t
        )

        // update nextCursor
        if (users.hasNext()) {
            // The new pager is added after the users so it sits last, and no pager is added when
            // Twitter reports no further page.
            mStatusList.add(CursorListData(users.nextCursor))
        }
        MyLog.ddWithElapsedTime("paging updated: elapsed[{elapsed}ms]", t)
        // Re-added after the pager so the spacer stays the final row.
        addDummySpacer()
        if (mAdapter != null) {
            mAdapter?.notifyDataSetChanged()
        }

        // スクロール位置を復元する
        val context: FragmentActivity? = activity
        RecyclerViewUtil.restoreScrollPos(context, mRecyclerView, scrollInfo)
        MyLog.ddWithElapsedTime("restored scroll pos elapsed[{elapsed}ms]", t)
    }

    /**
     * Offset-paged merge for color label members: position is this page's start index,
     * nextCursorDiff is the request size, and totalCount is the full member count. The null
     * handling and scroll restore are the same as in the cursor version, but this method is not
     * synchronized.
     */
    fun reflectNewUserDataToListForColorLabel(
        users: ResponseList<User>?,
        position: Int,
        totalCount: Int,
        nextCursorDiff: Int
    ) {
        if (mAdapter == null) {
            MyLog.ww("mAdapter is null") // DEBUG
            return
        }
        if (users == null) {
            setAllPagerObjectsNotLoading(ListData.Type.CURSOR)
            return
        }
        val scrollInfo = RecyclerViewUtil.getScrollInfo(mRecyclerView)
        val t = System.currentTimeMillis()
        // Remove last dummy spacer and pager
        removeLastDummySpacerAndPager()
        MyLog.ddWithElapsedTime("remove last pager: elapsed[{elapsed}ms]", t)

        // 取得データの格納
        val countDuplicate = appendToStatusList(users, mStatusList.size)
        MyLog.ddWithElapsedTime(
            "loaded: new[" + users.size
                    + "] size[" + mStatusList.size + "][" + countDuplicate
                    + "] elapsed[{elapsed}ms]", t
        )

        // update nextCursor
        MyLog.dd("update paging: allUserCount[" + totalCount + "] startIndex[" + position + "] mRequestSize[" + nextCursorDiff + "]")
        // A next pager exists only if members remain past this page. Example: totalCount 120,
        // position 50 and nextCursorDiff 50 give 120 > 100, so the pager gets cursor 100. The next
        // call, with position 100, gives 120 > 150 false, so no pager is added.
        if (totalCount > position + nextCursorDiff) {
            val nextCursor = position + nextCursorDiff
            mStatusList.add(CursorListData(nextCursor))
        }
        MyLog.ddWithElapsedTime("paging updated: elapsed[{elapsed}ms]", t)
        addDummySpacer()
        if (mAdapter != null) {
            mAdapter?.notifyDataSetChanged()
        }

        // スクロール位置を復元する
        val context: FragmentActivity? = activity
        RecyclerViewUtil.restoreScrollPos(context, mRecyclerView, scrollInfo)
        MyLog.ddWithElapsedTime("restored scroll pos elapsed[{elapsed}ms]", t)
    }
}
