/*
 * Shows user lists (follows, followers, blocks, list members and subscribers, colour-label
 * members) and pages through them in two ways: by an API cursor through FriendFetcher, or by an
 * offset into a colour box's user IDs through ColorLabelMemberLoadUseCase. Both paths rebuild the
 * list tail the same way. They remove the trailing spacer and pager, append the users, add a
 * CursorListData pager if more remain, re-add the spacer, notify, and restore the scroll position.
 * Tapping a pager row reaches startNextCursor through firePager. A long press on a user row opens
 * a per-user menu.
 */
package com.fennoria.pf_tw_timeline_fragment.friend

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.C
import com.fennoria.core_tw.listdata.CursorListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.RetweetUserListData
import com.fennoria.db_api.listdata.UserListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.presenter.MuteUserPresenter
import com.fennoria.pf_tw_timeline_fragment.TwTimelineFragment
import com.fennoria.pf_tw_timeline_fragment.friend.usecase.ColorLabelMemberLoadUseCase
import com.fennoria.pf_tw_timeline_fragment.friend.usecase.FriendFetcher
import com.fennoria.pf_tw_timeline_fragment.timeline.presenter.BlockUserPresenter
import com.fennoria.pf_tw_timeline_fragment.timeline.presenter.ShowBlockSpamMenuPresenter
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import twitter4j.PagableResponseList
import twitter4j.ResponseList
import twitter4j.User

/**
 * Handles refresh, paging and long-press for user rows; any other row type falls back to
 * TwTimelineFragment.
 */
@Suppress("LeakingThis")
open class TwUserTimelineFragment : TwTimelineFragment() {

    /**
     * pagingIndex is the start offset into the colour box's user IDs, and the last-loaded time is
     * recorded only when a page arrives.
     */
    private fun loadColorLabelMember(pagingIndex: Int) {
        coroutineTarget.launch {
            val loader = ColorLabelMemberLoadUseCase(this@TwUserTimelineFragment, pagingIndex)
            val userResponseList = loader.loadAsync()
            if (userResponseList != null) {
                pagerFragmentViewModel.setLastLoadedTime()
            }

            // Returning here in the background leaves both the refresh indicator and the list
            // untouched.
            if (fennoRiaActivity?.mIsForeground != true) {
                logger.ww("バックグランドなので終了する")
                return@launch
            }

            // Progress非表示
            if (userResponseList == null) {
                // A null result still flows on to the reflect step, which then only clears the
                // loading flags of CURSOR pagers.
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, null)
            }
            setSwipeRefreshLayoutRefreshing(false)

            // リストデータを更新
            val colorId = paneInfo.param.colorId
            // Without a colour box for this pane's colorId, the list is left unchanged; otherwise
            // the box's ID count decides whether another pager is appended.
            val targetColorBox = ColorLabelMemberLoadUseCase.getTargetColorBox(colorId) ?: return@launch

            @Suppress("UNCHECKED_CAST")
            reflectNewUserDataToListForColorLabel(
                    userResponseList,
                    pagingIndex,
                    targetColorBox.userIdsForTwitter.size,
                    loader.mRequestSize
            )

            // Signals the activity-wide unread count after the list changes.
            mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    /**
     * onRefresh passes -1 here, the twitter4j cursor value for the first page; later pages pass
     * the cursor stored in a CursorListData.
     */
    private fun loadFriends(cursor: Long) {
        coroutineTarget.launch {
            val fetcher = FriendFetcher(this@TwUserTimelineFragment, cursor)
            fetcher.startAsync()
        }
    }

    /**
     * user may be null: screenName is then empty, and neither the title nor the block/spam entry
     * is added. The method returns true even when there is no activity, so the press counts as
     * consumed.
     */
    private fun onUserLongClickLogic(user: User?, view: View, position: Int): Boolean {
        val screenName = ScreenName(if (user == null) "" else user.screenName)
        val alertDialogBuilder = activity?.createIconAlertDialogBuilderFromIconProvider() ?: return true
        if (user != null) {
            alertDialogBuilder.setTitle("@$screenName")
        }

        val icons = TPIcons
        // The scroll and mute entries are added for every press, with or without a user.
        alertDialogBuilder.addMenu(R.string.menu_scroll_to_top, icons.scrollToTop) {
            pagerFragmentViewModel.scrollToTop()
        }
        alertDialogBuilder.addMenu(R.string.menu_scroll_to_bottom, icons.scrollToBottom) {
            pagerFragmentViewModel.scrollToBottom()
        }
        alertDialogBuilder.addMenu(R.string.menu_mute, icons.mute) {
            MuteUserPresenter(this@TwUserTimelineFragment).confirmTwitterUserMute(screenName)
        }

        // The block/spam submenu reports its outcome back through onAfterBlockUser and
        // onAfterDestroyBlockUser.
        if (user != null) {
            alertDialogBuilder.addMenu(
                    R.string.menu_misc_block_mute,
                    if (Theme.currentTheme.isLightTheme) R.drawable.ic_menu_moreoverflow_normal_holo_light else R.drawable.ic_menu_moreoverflow_normal_holo_dark
            ) {
                ShowBlockSpamMenuPresenter(this@TwUserTimelineFragment).showUserBlockSpamMenu(
                        user,
                        { _user -> onAfterBlockUser(_user) },
                        { _user -> onAfterDestroyBlockUser(_user) },
                )
            }
        }

        // The debug entry only displays the user id; selecting it does nothing.
        if (TkConfig.debugMode.value) {
            alertDialogBuilder.addMenu(getString(R.string.menu_debug) + ":userId[" + user?.id + "]", icons.debugInfo) { }
        }

        alertDialogBuilder.create().show()

        return true
    }

    /**
     * Offset-based paging. For example, with userCount 250 and requestSize 100, index 0 adds a
     * pager at 100, and index 100 adds one at 200. Index 200 adds none, since 250 > 300 is false.
     * The pager's cursor comes back through startNextCursor as the next pagingIndex.
     */
    private fun reflectNewUserDataToListForColorLabel(
            userResponseList: ResponseList<User>?,
            pagingIndex: Int,
            userCount: Int,
            requestSize: Int
    ) {
        // On failure, only the pagers' loading flags are reset, so a pager can be tapped again.
        if (userResponseList == null) {
            viewModel.setAllPagerObjectsNotLoading(ListData.Type.CURSOR)
            return
        }
        // The scroll position is captured before any mutation so that it can be restored after the
        // full change notification.
        val scrollInfo = mRecyclerViewPresenter.getScrollInfo()

        val startedAt = System.currentTimeMillis()

        // 末尾の DummySpacer/PagerListData は削除する
        viewModel.statusListOperator.removeLastDummySpacerAndPager()

        logger.ddWithElapsedTime("remove last pager: elapsed[{elapsed}ms]", startedAt)

        // statusList にデータ追加
        val pairInsertedFirstLast = viewModel.statusListOperator.insertUsers(userResponseList, viewModel.statusListSize)
        val newMarkId = pairInsertedFirstLast.second

        logger.ddWithElapsedTime("loaded: new[${userResponseList.size}] size[${viewModel.statusListSize}][$newMarkId] elapsed[{elapsed}ms]", startedAt)

        // ページに残りがあれば次回取得用にPagerListDataを追加
        logger.dd("update paging: allUserCount[$userCount] startIndex[$pagingIndex] mRequestSize[$requestSize]")
        if (userCount > pagingIndex + requestSize) {
            viewModel.mStatusList.add(CursorListData((pagingIndex + requestSize).toLong()))
        }

        logger.ddWithElapsedTime("paging updated: elapsed[{elapsed}ms]", startedAt)

        // ダミー項目を追加
        val dummySpacerRatio = mainActivityViewModel.dummySpacerRatio
        // The spacer is added last so that it stays at the very end, after any new pager.
        viewModel.statusListOperator.addDummySpacer(dummySpacerRatio)

        // statusList 全更新
        viewModel.notifyListDataChanged()

        // スクロール位置復元
        mRecyclerViewPresenter.restoreScrollPos(activity, scrollInfo)
        logger.ddWithElapsedTime("restored scroll pos elapsed[{elapsed}ms]", startedAt)
    }

    /**
     * The meaning of the cursor depends on the pane: an ID offset for colour-label panes, an API
     * cursor for the others. Only one load job runs at a time.
     */
    private fun startNextCursor(data: CursorListData, position: Int) {
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        when (paneType) {
            PaneType.TW_COLOR_LABEL_MEMBER -> loadColorLabelMember(data.cursor.toInt())
            else -> {
                loadFriends(data.cursor)
            }
        }

        // The pager is marked loading after the load is launched, and only that row is refreshed.
        data.pagerLoading = true
        notifyPagerItemChanged(position)
    }

    override fun doForceReload(): Boolean {
        // For the blocks pane, the block-ID cache is refreshed in lifecycleScope alongside the
        // reload; super.doForceReload does not wait for it.
        if (paneType == PaneType.TW_BLOCKS) {
            logger.dd("ブロックユーザーIDのキャッシュ再取得")
            lifecycleScope.launch {
                BlockUserPresenter(this@TwUserTimelineFragment).forceReloadBlockIds()
            }
        }
        return super.doForceReload()
    }

    override fun firePager(data: ListData, position: Int) {
        // Expects only CursorListData pager items; any other type fails the cast.
        startNextCursor(data as CursorListData, position)
    }

    override fun onRecyclerViewItemLongClickLogic(data: ListData, view: View, position: Int): Boolean {
        // Returns false during multi-touch zoom, so the press is not consumed.
        if (mMultiTouchZoomingFlag) return false

        logger.dd("[" + data.type + "][" + data.id + "][" + data.recordId + "]")

        // Both plain user rows and retweet-user rows open the same user menu.
        val user: User = when (data.type) {
            ListData.Type.USER -> (data as UserListData).user
            ListData.Type.RT_USER -> (data as RetweetUserListData).user
            else -> return super.onRecyclerViewItemLongClickLogic(data, view, position)
        }

        return onUserLongClickLogic(user, view, position)
    }

    override fun onRefresh() {
        logger.dd("start")
        // Refresh neither clears the list nor does anything for pane types not listed below.
        if (activity == null) return
        val paneInfoType = paneType
        when (paneInfoType) {
            PaneType.TW_FOLLOW,
            PaneType.TW_FOLLOWER,
            PaneType.TW_BLOCKS,
            PaneType.TW_LIST_MEMBER,
            PaneType.TW_LIST_SUBSCRIBERS -> loadFriends(-1)
            // Colour-label members start at offset 0 instead of an API cursor.
            PaneType.TW_COLOR_LABEL_MEMBER -> loadColorLabelMember(0)
            else -> {
            }
        }
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)

        logger.dd("mStatusList[" + viewModel.statusListSize + "]")

        val currentActivity = activity ?: return
        // The floating button toggles a global setting, so it saves the config and updates every
        // tab, not just this pane.
        if (paneType.isUserListTypeWithLatestTweet()) {
            val floatingCommandButton = requireView().findViewById<View>(R.id.floating_command_button) as ImageButton
            floatingCommandButton.visibility = View.VISIBLE
            floatingCommandButton.setImageDrawable(
                    TPIcons.switch.toDrawable(currentActivity, C.PROFILE_SWITCH_ICON_SIZE_DIP)
            )
            floatingCommandButton.setOnClickListener {
                // プロフィール表示を切り替える
                TPConfig.showProfileOnUserListTimeline.value = !TPConfig.showProfileOnUserListTimeline.value
                TPConfig(logger).save()

                // 全パネル更新
                fennoRiaActivity?.updateAllTabs()
            }
        }

        // User-search panes skip the automatic load; every other pane reloads after a 100 ms
        // delay.
        when (paneType) {
            PaneType.TW_SEARCH_USER -> {
                // ユーザー検索パネルはここではロードしない
            }
            else -> {
                // キャッシュがないので強制的にロード
                logger.dd("※キャッシュがないので強制的にロードする")
                launch {
                    delay(100)
                    doReload()
                }
            }
        }

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    // 取得したユーザー一覧をリストに反映する
    @Synchronized
    fun reflectNewUserDataToList(userResponseList: PagableResponseList<User>?, cursor: Long) {
        // This method is @Synchronized, so concurrent calls are serialised on this fragment. A
        // null page only resets the pagers' loading flags.
        if (userResponseList == null) {
            viewModel.setAllPagerObjectsNotLoading(ListData.Type.CURSOR)
            return
        }
        // As in the colour-label path, the scroll position is captured before the list changes.
        val scrollInfo = mRecyclerViewPresenter.getScrollInfo()

        val startedAt = System.currentTimeMillis()

        // 末尾の DummySpacer/PagerListData は削除する
        viewModel.statusListOperator.removeLastDummySpacerAndPager()

        logger.ddWithElapsedTime("remove last pager: elapsed[{elapsed}ms]", startedAt)

        // statusList にデータ追加
        val pairInsertedFirstLast = viewModel.statusListOperator.insertUsers(userResponseList, viewModel.statusListSize)
        val newMarkId = pairInsertedFirstLast.second

        logger.ddWithElapsedTime("loaded: new[${userResponseList.size}] size[${viewModel.statusListSize}][$newMarkId] elapsed[{elapsed}ms]", startedAt)

        // ページに残りがあれば次回取得用にPagerListDataを追加
        if (userResponseList.hasNext()) {
            // Paging relies on hasNext and the response's nextCursor, not on counts. That cursor
            // is later passed to loadFriends when the pager is tapped.
            viewModel.mStatusList.add(CursorListData(userResponseList.nextCursor))
        }

        logger.ddWithElapsedTime("paging updated: elapsed[{elapsed}ms]", startedAt)

        // ダミー項目を追加
        val dummySpacerRatio = mainActivityViewModel.dummySpacerRatio
        // The spacer goes back at the tail, after the optional pager.
        viewModel.statusListOperator.addDummySpacer(dummySpacerRatio)

        // statusList 全更新
        viewModel.notifyListDataChanged()

        // スクロール位置復元
        mRecyclerViewPresenter.restoreScrollPos(activity, scrollInfo)
        logger.ddWithElapsedTime("restored scroll pos elapsed[{elapsed}ms]", startedAt)
    }
}
