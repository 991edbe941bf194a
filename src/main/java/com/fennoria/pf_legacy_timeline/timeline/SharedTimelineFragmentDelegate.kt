/*
 * Shared lifecycle and loading logic for timeline pager fragments, run against a pager fragment
 * and a legacy timeline view model. Lifecycle hooks call in here: pause saves the scroll position,
 * stop rewinds an unfinished DB load state, and destroy drops scroll listeners. Initial DB loading
 * is gated by the view model's dbLoadState and login, then run on the view lifecycle scope, sooner
 * for the current fragment and later, cancellably, otherwise. User-profile updates become a single
 * range redraw over the visible rows.
 */
package com.fennoria.pf_legacy_timeline.timeline

import org.koin.core.component.KoinComponent
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.core.DBLoadState
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.db_api.listdata.MkyNotificationListData
import com.fennoria.db_api.listdata.MkyUserListData
import com.fennoria.core_fediverse.listdata.MstNotificationListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_fediverse.listdata.MstUserListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_legacy_timeline.usecase.SaveScrollInfoUseCase
import com.fennoria.timeline_renderer_api.TimelineAdapter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own: it reads and changes state held by the fragment, its pager view model
 * and the timeline view model.
 */
class SharedTimelineFragmentDelegate(
    private val pagerFragment: PagerFragmentImpl,
    private val viewModel: LegacyTimelineFragmentViewModelImpl
) : KoinComponent {
    /**
     * Both fields are lazy, so the fragment's logger and pager view model are read on first use
     * rather than when the delegate is built.
     */
    private val logger by lazy { pagerFragment.logger }
    private val pagerFragmentViewModel by lazy { pagerFragment.pagerFragmentViewModel }

    /**
     * Returns early when no job is running, so a second call in a row changes nothing. Otherwise
     * it clears the job info, then removes every loading indicator: swipe refresh, pager rows and
     * the bottom toolbar.
     */
    fun doCancelTask() {
        if (! pagerFragmentViewModel.isCurrentJobRunning()) {
            return
        }

        pagerFragmentViewModel.clearCurrentJobInfo()

        // 更新中表示を消す
        pagerFragment.setSwipeRefreshLayoutRefreshing(false)

        // プログレス表示消す（下ろし中のやつ）
        for (data in viewModel.mStatusList) {
            // Only pager rows that are still loading are reset; all other rows keep their state.
            if (data.type == ListData.Type.TW_PAGER && data.pagerLoading) {
                data.pagerLoading = false
            }
        }
        // A single notification after the loop, rather than one per changed row.
        viewModel.notifyListDataChanged()

        // ボトムツールバーのステータス更新（ローディング中の表示を消す）
        pagerFragment.mainActivityViewModel.bottomToolbarLoadingStateUpdated.call()
    }

    // ロード中はリロードしない
    fun isNeedRetry(): Boolean {
        // True tells the caller to try again later. Checks run in order: a running job, a view not
        // yet built, then a non-empty list that the layout manager has not placed yet. An empty
        // list with a built view returns false.
        return if (pagerFragmentViewModel.isCurrentJobRunning()) {
            logger.dd { "通信中なのでリトライ" }
            true
        } else if (pagerFragment.mSwipeRefreshLayout == null) {
            logger.dd { "UI構築中なのでリトライ(1)" }
            true
        } else if (viewModel.statusListSize > 0 && pagerFragment.mRecyclerViewPresenter.layoutManager.findFirstVisibleItemPosition() == RecyclerView.NO_POSITION) {
            logger.dd { "UI構築中なのでリトライ(2)" }
            true
        } else {
            false
        }
    }

    fun onDestroyLogic() {
        logger.dd("■", viewModel.logDumpText)
        // onScrollListeners のクリア
        pagerFragment.mRecyclerViewPresenter.clearOnScrollListeners()
    }

    fun onPauseLogic() {
        logger.dd("■", "start")
        // A new use case is created on each pause and given this fragment and view model.
        SaveScrollInfoUseCase(pagerFragment, viewModel).saveScrollInfo(false) // スクロール位置の記録
        logger.dd("■", "done")
    }

    fun onStopLogic() {
        logger.dd("■", viewModel.logDumpText)
        // Running or Preparing is put back to NotYet so that a later startInitialDBLoader does not
        // skip the load. A pending delayed start then sees a state other than Preparing and
        // cancels itself.
        when (viewModel.dbLoadState.state) {
            DBLoadState.State.Running,
            DBLoadState.State.Preparing,
            -> {
                logger.dd { "dbLoadStateを戻す" }
                viewModel.dbLoadState.setNotYet()
            }
            else -> {
            }
        }
    }

    /**
     * Returns without work when the ids are null or empty, or when there is no adapter.
     */
    fun onUpdatedUserIds(userIds: List<String>?, adapter: TimelineAdapter?) {
        if (userIds == null) {
            return
        }

        if (adapter == null) {
            return
        }

        if (userIds.isEmpty()) {
            return
        }

        try {
            // Set lookup for each visible row. Null ids from the rows never match, since the list
            // holds only non-null strings.
            val userIdHashSet = HashSet(userIds)

            // 表示中のもののみ対象
            val visibleIndexes = adapter.visibleIndexes
            // -1 means no row has matched yet.
            var first = -1
            var last = -1

            // 再描画範囲を広げる
            fun reserveIndex(index: Int) {
                if (first < 0) {
                    first = index
                }
                last = index
            }

            for (index in visibleIndexes) {
                // getOrNull skips visible indexes that lie past the end of the current list.
                val data = viewModel.mStatusList.getOrNull(index) ?: continue

                when (data) {
                    is MstStatusListData -> {
                        val status = data.status
                        // A status matches on its own author or on the author of the status it
                        // reblogs.
                        if (userIdHashSet.contains(status?.account?.id) || userIdHashSet.contains(status?.reblog?.account?.id)
                        ) {
                            logger.dd { "(MstStatusListData)更新対象のユーザーが含まれているので再描画する[${status?.account?.id}]" }
                            reserveIndex(index)
                        }
                    }
                    is MstUserListData -> {
                        val user = data.user
                        if (userIdHashSet.contains(user.id)) {
                            logger.dd { "(MstUserListData)更新対象のユーザーが含まれているので再描画する[${user.id}]" }
                            reserveIndex(index)
                        }
                    }
                    is MkyNoteListData -> {
                        val note = data.note
                        if (userIdHashSet.contains(note?.userId) || userIdHashSet.contains(note?.renote?.userId)
                        ) {
                            logger.dd { "(MkyNoteListData)更新対象のユーザーが含まれているので再描画する[${note?.userId}]" }
                            reserveIndex(index)
                        }
                    }

                    is MkyUserListData -> {
                        val user = data.user
                        if (userIdHashSet.contains(user.id)) {
                            logger.dd { "(MkyUserListData)更新対象のユーザーが含まれているので再描画する[${user.id}]" }
                            reserveIndex(index)
                        }
                    }

                    is MstNotificationListData -> {
                        val notification = data.notification
                        if (userIdHashSet.contains(notification?.account?.id)) {
                            logger.dd { "(MstNotificationListData)更新対象のユーザーが含まれているので再描画する[${notification?.account?.id}]" }
                            reserveIndex(index)
                        }
                    }

                    is MkyNotificationListData -> {
                        val notification = data.notification
                        if (userIdHashSet.contains(notification?.user?.id)) {
                            logger.dd { "(MkyNotificationListData)更新対象のユーザーが含まれているので再描画する[${notification?.user?.id}]" }
                            reserveIndex(index)
                        }
                    }
                }
            }

            if (first >= 0 && last >= 0) {
                logger.dd { "再描画する[$first, $last]" }
                // One call covers everything between the first and last match. For example,
                // matches at 4 and 7 give notifyItemRangeChanged(4, 4), which also redraws rows 5
                // and 6.
                adapter.notifyItemRangeChanged(first, last - first + 1)
            }
        } catch (e: Exception) {
            // Any failure is logged and swallowed, and no redraw is issued.
            logger.ee(e)
        }
    }

    fun startInitialDBLoader(dbLoadState: DBLoadState, doStartInitialDBLoader: () -> Unit) {
        when (dbLoadState.state) {
            DBLoadState.State.Done -> {
                logger.dd { "DBロード済みなのでロードキャンセル" }
                return
            }
            DBLoadState.State.Running -> {
                logger.dd { "DBロード中なのでロードキャンセル" }
                return
            }
            DBLoadState.State.Preparing -> {
                logger.dd { "DBロード予約中なのでロードキャンセル" }
                return
            }
            else -> {
                // nop
            }
        }

        // States other than Done, Running or Preparing reach this point, but nothing is loaded
        // until the account is logged in.
        if (!pagerFragment.accountProvider.isAlreadyLogin) {
            logger.dd { "未認証なのでDBロードしない" }
            return
        }
        if (pagerFragment.isCurrentFragment) {
            logger.dd { "CurrentFragmentなので遅延少なめでDBローダー開始" }
            // The coroutine is tied to the view lifecycle scope, so it does not run after the view
            // is destroyed.
            pagerFragment.viewLifecycleOwner.lifecycleScope.launch {
                delay(10)
                doStartInitialDBLoader()
            }
        } else {
            // Marking Preparing first means calls made during the 300 ms wait return at the
            // Preparing branch above.
            dbLoadState.setPreparing()
            logger.dd { "CurrentFragmentではないので遅延する: preparing doStartInitialDBLoader" }
            pagerFragment.viewLifecycleOwner.lifecycleScope.launch {
                delay(300)
                // If the state changed during the wait, for example onStopLogic reset it to
                // NotYet, the load is dropped.
                if (dbLoadState.state == DBLoadState.State.Preparing) {
                    // The loader is invoked only after the Preparing mark has been cleared.
                    dbLoadState.setNotYet()
                    doStartInitialDBLoader()
                } else {
                    logger.dd { "cancel [$dbLoadState]" }
                }
            }
        }
    }

    /**
     * Returns true whenever the pane is DB-storable and has no last-loaded time, whether or not a
     * load was started, so the caller's auto reload is skipped. It returns false otherwise.
     */
    fun startInitialDBLoaderIfNotLoadedYet(doStartInitialDBLoader: () -> Unit): Boolean {
        // 未読み込み状態の場合にDBから自動ロード
        if (pagerFragment.paneInfo.isDBStorableType && pagerFragmentViewModel.mLastLoadedTime <= 0) {
            logger.dd { "前回の取得時刻が不明なのでオートリロードキャンセル(DBロード前など), lastLoadedTime[${pagerFragmentViewModel.mLastLoadedTime}], dbLoadState[${viewModel.dbLoadState}]" }

            // DBロード中またはプリロード中なら何もしない
            if (viewModel.dbLoadState.isRunningOrPreparing()) {
                logger.dd { "DBロード中なので終了, dbLoadState[${viewModel.dbLoadState}]" }
            } else if (viewModel.statusListSize == 0) {
                logger.dd { "DBロード中にホームボタン押下でバックグラウンドに移動していたパターンっぽい -> 自動ロードする, dbLoadState[${viewModel.dbLoadState}]" }
                // A load starts only when the list is empty and nothing is loading. A non-empty
                // list is left as it is.
                doStartInitialDBLoader()
            }
            return true
        }
        return false
    }
}
