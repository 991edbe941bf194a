/*
 * Shows lists of users (follows, followers, blocks, list members, list subscribers, colour-label
 * members) in a timeline pane and pages through them with cursor rows. A swipe refresh, the
 * delayed reload after view creation, or a tapped pager row starts a load. Friends go through
 * FriendFetcher with an API cursor, and colour-label members go through
 * ColorLabelMemberLoadUseCase with a start index. Both reflect methods follow the same order: drop
 * the trailing pager and spacer, append the users, add a CursorListData pager if more remain,
 * re-add the spacer, notify, then restore the scroll position. Long-pressing a user row opens a
 * per-user action dialog.
 */
package com.fennoria.pf_tw.friend

import android.view.View
import android.widget.ImageButton
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fennoria.common.R as CommonResources
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core_tw.listdata.CursorListData
import com.fennoria.core_tw.listdata.RetweetUserListData
import com.fennoria.core_tw.listdata.UserListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.DeckType
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.presenter.MuteUserPresenter
import com.fennoria.pf_legacy_timeline.R
import com.fennoria.pf_tw.friend.usecase.ColorLabelMemberLoadUseCase
import com.fennoria.pf_tw.friend.usecase.FriendFetcher
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.pf_tw.timeline.presenter.ShowBlockSpamMenuPresenter
import com.fennoria.pf_tw.timeline.presenter.TwBlockUserPresenter
import com.fennoria.public_resource.R as PublicResourceIds
import com.fennoria.shared_core.AppStartupInfo
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.addItem
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import twitter4j.PagableResponseList
import twitter4j.ResponseList
import twitter4j.User
import quickaction.QuickAction
import com.fennoria.core.C

open class TwUserTimelineFragment : TwTimelineFragment(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Runs on coroutineTarget. onRefresh passes -1L, the twitter4j cursor for the first page;
     * later pages pass the cursor stored in a pager row.
     */
    private fun loadFriends(cursor: Long) {
        coroutineTarget.launch {
            FriendFetcher(this@TwUserTimelineFragment, cursor).startAsync()
        }
    }

    override fun firePager(
        listData: ListData,
        position: Int
    ) {
        // Pager rows in this fragment are assumed to be CursorListData, so any other ListData type
        // throws ClassCastException here.
        startNextCursor(listData as CursorListData, position)
    }

    private fun startNextCursor(listData: CursorListData, position: Int) {
        // When this returns true, nothing is loaded and the row's pagerLoading flag stays
        // unchanged.
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) return

        when (paneType) {
            // For colour-label panes the pager's cursor holds a start index into the colour box's
            // user ids, not an API cursor. A pager created with c = 100 resumes at index 100.
            PaneType.TW_COLOR_LABEL_MEMBER -> loadColorLabelMember(listData.cursor.toInt())
            else -> loadFriends(listData.cursor)
        }
        // Marks the tapped row as loading and redraws only that row. The reflect methods later
        // replace it, or clear the flag on error.
        listData.pagerLoading = true
        notifyPagerItemChanged(position)
    }

    private fun loadColorLabelMember(startIndex: Int) {
        // 色ラベルメンバーの取得
        coroutineTarget.launch {
            val clmluc = ColorLabelMemberLoadUseCase(pagerFragmentViewModel, startIndex)
            val statuses = clmluc.loadAsync()
            // The last-loaded time is only set when the load returned a list.
            if (statuses != null) {
                pagerFragmentViewModel.setLastLoadedTime()
            }
            // When the activity is not in the foreground, this returns before error handling,
            // clearing the refresh spinner and updating the list, so the loaded users are dropped.
            if (fennoRiaActivity?.mIsForeground != true) {
                // バックグランドなので終了する
                logger.ww("バックグランドなので終了する")
                return@launch
            }

            if (statuses == null) {
                // After reporting the error, execution continues, and the null result reaches the
                // reflect method, which clears the pager loading flags.
                pagerFragmentViewModel.handleException(null)
            }
            setSwipeRefreshLayoutRefreshing(false)
            val colorId = paneInfo.param.colorId
            // If no colour box matches colorId, this stops after the spinner has been cleared,
            // leaving the list untouched.
            val cbs = ColorLabelMemberLoadUseCase.getTargetColorBox(colorId) ?: return@launch
            // The total count comes from the box's Twitter user ids and decides whether another
            // pager row is appended.
            reflectNewUserDataToListForColorLabel(
                statuses, startIndex, cbs.userIdsForTwitter.size, clmluc.mRequestSize
            )
            mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    // サービスからの返答の処理
    private fun reflectNewUserDataToListForColorLabel(
        usersResponseList: ResponseList<twitter4j.User>?,
        startIndex: Int,
        allUserCount: Int,
        requestSize: Int
    ) {
        // A null list means the load failed. Every cursor pager is reset to not-loading so it can
        // be tapped again, and the list is left as it is.
        if (usersResponseList == null) {
            // エラー
            viewModel.setAllPagerObjectsNotLoading(ListData.Type.TW_CURSOR)
            return
        }
        // The scroll position is captured before the list is changed and restored after the
        // notify, so the view does not jump.
        val savedScrollInfo = mRecyclerViewPresenter.getScrollInfo()

        val elapsed = System.currentTimeMillis()

        // removeLastPagerAndDummySpacer
        viewModel.statusListOperator.removeLastDummySpacerAndPager()
        logger.ddWithElapsedTime("remove last pager: elapsed[{elapsed}ms]", elapsed)

        // The trailing pager and spacer were removed first, so inserting at the current size
        // appends the new users right after the existing ones.
        val (_, startPosition) = viewModel.statusListOperator.insertUsers(
            usersResponseList,
            viewModel.statusListSize
        )

        logger.ddWithElapsedTime(
            "loaded: new[" + usersResponseList.size + "]"
                + " size[" + viewModel.statusListSize + "]"
                + "[" + startPosition + "]"
                + " elapsed[{elapsed}ms]",
            elapsed
        )

        // ページング対応メッセージ追加
        logger.dd {
            "update paging: allUserCount[" + allUserCount + "]" +
                " startIndex[" + startIndex + "]" +
                " mRequestSize[" + requestSize + "]"
        }
        // c is the next start index. With allUserCount 250 and requestSize 100, a load at 0 adds a
        // pager at 100, and one at 100 adds a pager at 200. At 200, c = 300 is not less than 250,
        // so no pager is added.
        val c = startIndex + requestSize
        if (allUserCount > c) {
            viewModel.mStatusList.add(CursorListData(c.toLong()))
        }
        logger.ddWithElapsedTime("paging updated: elapsed[{elapsed}ms]", elapsed)

        // apply lets dummySpacerRatio resolve from mainActivityViewModel. The spacer goes back at
        // the end, after the pager row.
        mainActivityViewModel.apply {
            viewModel.statusListOperator.addDummySpacer(dummySpacerRatio)
        }

        viewModel.notifyListDataChanged()
        mRecyclerViewPresenter.restoreScrollPos(activity, savedScrollInfo)

        logger.ddWithElapsedTime("restored scroll pos elapsed[{elapsed}ms]", elapsed)
    }


    override fun doForceReload(): Boolean {
        // For the blocks pane, the block-id cache is refreshed in its own coroutine. The
        // superclass reload below runs without waiting for it.
        if (paneType == PaneType.TW_BLOCKS) {
            logger.dd { "ブロックユーザーIDのキャッシュ再取得" }
            lifecycleScope.launch {
                val blockPresenter = TwBlockUserPresenter(this@TwUserTimelineFragment)
                blockPresenter.forceReloadBlockIds()
            }
        }

        return super.doForceReload()
    }

    override fun onRefresh() {
        logger.dd { "start" }

        // コンテキストチェック
        activity ?: return

        // Other pane types ignore the swipe refresh.
        when (paneType) {
            PaneType.TW_FOLLOW,
            PaneType.TW_FOLLOWER,
            PaneType.TW_BLOCKS,
            PaneType.TW_LIST_MEMBER,
            PaneType.TW_LIST_SUBSCRIBERS -> loadFriends(-1L)
            // Colour-label members always restart from index 0.
            PaneType.TW_COLOR_LABEL_MEMBER -> loadColorLabelMember(0)
            else -> {
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        logger.dd { "mStatusList[${viewModel.statusListSize}]" }

        val activity = activity ?: return

        // プロフィール/最新ツイート切替フローティングボタンの対象はユーザーリストのみ
        if (paneType.isUserListTypeWithLatestTweet) {
            // The !! and the VISIBLE setting assume the layout contains this button, which is only
            // shown for user-list panes that have a latest-tweet mode.
            val button: ImageButton = requireView().findViewById<ImageButton>(R.id.floating_command_button)!!
            button.visibility = View.VISIBLE
            val drawable = TPIcons.switch.toDrawable(activity, C.PROFILE_SWITCH_ICON_SIZE_DIP)
            button.setImageDrawable(drawable)
            button.setOnClickListener {
                // Flips the profile/latest-tweet mode, saves the config, and refreshes every tab
                // so they all redraw in the new mode.
                TPConfig.showProfileOnUserListTimeline.value = !TPConfig.showProfileOnUserListTimeline.value
                TPConfig(logger).save()
                pagerFragmentViewModel.updateAllTabs()
            }
        }

        when (paneType) {
            PaneType.TW_SEARCH_USER -> {
                // ユーザー検索
            }
            else -> {
                // キャッシュがない場合は強制的にロードする
                logger.dd { "※キャッシュがないので強制的にロードする" }
                // Every pane except user search starts a reload 100 ms after the view is created.
                launch {
                    delay(100)
                    doReload()
                }
            }
        }

        // Logs the time elapsed since C.sStartedAt.
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    override fun addMainOptionMenuItems(
        quickActionMain: QuickAction,
        deckType: DeckType
    ) {
        if (paneInfo.type.isUserListTypeWithLatestTweet) {
            // Offers the same toggle as the floating button, and only while that button is
            // visible. The label names the mode that the tap will switch to.
            if (isVisibleFloatingCommandButton()) {
                quickActionMain.addItem(requireContext(),
                    getString(
                        if (TPConfig.showProfileOnUserListTimeline.value) {
                            PublicResourceIds.string.show_latest_tweet
                        } else {
                            PublicResourceIds.string.menu_show_profile
                        }
                    ), TPIcons.switch, {
                        TPConfig.showProfileOnUserListTimeline.value = !TPConfig.showProfileOnUserListTimeline.value
                        TPConfig(logger).save()
                        pagerFragmentViewModel.updateAllTabs()
                    })
            }
        }
    }

    override fun onRecyclerViewItemLongClickLogic(listData: ListData, view: View, position: Int): Boolean {
        // Long presses are ignored while pinch-zooming; returning false leaves the event
        // unconsumed.
        if (mMultiTouchZoomingFlag) return false

        logger.dd { "[" + listData.type + "][" + listData.id + "][" + listData.recordId + "]" }

        when (listData.type) {
            ListData.Type.TW_USER -> {
                // TW_USER and TW_RT_USER rows carry their user in different ListData subclasses,
                // but both end in the same dialog.
                val user = (listData as UserListData).user
                return onUserLongClickLogic(user, view, position)
            }
            ListData.Type.TW_RT_USER -> {
                val user = (listData as RetweetUserListData).user
                return onUserLongClickLogic(user, view, position)
            }
            else -> return super.onRecyclerViewItemLongClickLogic(listData, view, position)
        }
    }

    private fun onUserLongClickLogic(user: User?, view: View, position: Int): Boolean {
        val screenName = ScreenName(user?.screenName ?: "")

        val activity = activity ?: return true
        // Inside apply, this is the dialog builder, so the fragment is captured here for the menu
        // callbacks.
        val betterFragment = this
        activity.createIconAlertDialogBuilderFromIconProvider().apply {
            if (user != null) {
                setTitle("@$screenName")
            }
            addMenuByAction(MenuActionType.ScrollToTop) { betterFragment.pagerFragmentViewModel.scrollToTop() }
            addMenuByAction(MenuActionType.ScrollToBottom) { betterFragment.pagerFragmentViewModel.scrollToBottom() }
            addMenuByAction(MenuActionType.Mute) { MuteUserPresenter(betterFragment).confirmTwitterUserMute(screenName) }
            // The block/spam submenu is only added when a user is present. Its two callbacks run
            // after a block or an unblock.
            if (user != null) {
                addMenu(MenuIcon(if (Theme.currentTheme.isLightTheme) CommonResources.drawable.ic_menu_moreoverflow_normal_holo_light else CommonResources.drawable.ic_menu_moreoverflow_normal_holo_dark), PublicResourceIds.string.menu_misc_block_mute) {
                    ShowBlockSpamMenuPresenter(betterFragment).
                        showUserBlockSpamMenu(user, { u: User ->
                        betterFragment.onAfterBlockUser(u)
                    }, { u: User ->
                        betterFragment.onAfterDestroyBlockUser(u)
                    })
                }
            }
            // デバッグモード時のみ追加
            if (TkConfig.debugMode) {
                addMenu(MenuIcon(TPIcons.debugInfo), getString(PublicResourceIds.string.menu_debug) + ":userId[" + user?.id + "]") { }
            }
        }.create().show()
        // Returns true even when there is no activity, so the long press always counts as handled.
        return true
    }

    /**
     * Synchronized on the fragment instance, so two page results cannot interleave their list
     * edits.
     */
    @Synchronized
    fun reflectNewUserDataToList(usersResponseList: PagableResponseList<User>?, cursor: Long) {
        if (usersResponseList == null) {
            // エラー
            viewModel.setAllPagerObjectsNotLoading(ListData.Type.TW_CURSOR)
            return
        }
        val savedScrollInfo = mRecyclerViewPresenter.getScrollInfo()

        val elapsed = System.currentTimeMillis()

        // removeLastPagerAndDummySpacer
        viewModel.statusListOperator.removeLastDummySpacerAndPager()
        logger.ddWithElapsedTime("remove last pager: elapsed[{elapsed}ms]", elapsed)

        val (_, startPosition) = viewModel.statusListOperator.insertUsers(
            usersResponseList,
            viewModel.statusListSize
        )

        logger.ddWithElapsedTime(
            "loaded: new[" + usersResponseList.size + "]"
                + " size[" + viewModel.statusListSize + "]"
                + "[" + startPosition + "]"
                + " elapsed[{elapsed}ms]",
            elapsed
        )

        // The twitter4j page reports whether more results exist. If so, a pager row carrying
        // nextCursor is added, and firePager later passes that cursor back to loadFriends.
        if (usersResponseList.hasNext()) {
            viewModel.mStatusList.add(CursorListData(usersResponseList.nextCursor))
        }
        logger.ddWithElapsedTime("paging updated: elapsed[{elapsed}ms]", elapsed)

        mainActivityViewModel.apply {
            viewModel.statusListOperator.addDummySpacer(dummySpacerRatio)
        }

        viewModel.notifyListDataChanged()
        mRecyclerViewPresenter.restoreScrollPos(activity, savedScrollInfo)

        logger.ddWithElapsedTime("restored scroll pos elapsed[{elapsed}ms]", elapsed)
    }
}
