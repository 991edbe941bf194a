/*
 * Shows Misskey user lists (follows, followers, list members, suggestions, follow requests,
 * blocks) and loads them through MkyFriendFetcher in three cases: shortly after the view is
 * created, on pull-to-refresh, and when a pager row is tapped. The fetcher's results return
 * through reflectNewUserDataToList. That method appends the users to the view model's list, adds a
 * pager row for the next page only when a full page arrived, and restores the scroll position. All
 * three entry points check the same six pane types.
 */
package com.fennoria.pf_fediverse.mky_user

import com.fennoria.core.C
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fennoria.core.presenter.ScrollPosChooser
import com.fennoria.core_fediverse.MisskeyIdConverter
import com.fennoria.db_api.listdata.MkyPagerListData
import com.fennoria.db_api.listdata.MkyUserListData
import com.fennoria.core_fediverse.util.getGuessPagerType
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.domain.PaneType
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.pf_core.StatusListOperationDelegate
import com.fennoria.pf_fediverse.mky_timeline.MkyTimelineFragment
import com.fennoria.pf_fediverse.mky_user.usecase.MkyFriendFetcher
import com.fennoria.shared_core.AppStartupInfo
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PagerType
import jp.quasatro.util.MyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import misskey4j.entity.User

open class MkyUserTimelineFragment : MkyTimelineFragment(), SwipeRefreshLayout.OnRefreshListener {
    // Misskey ユーザ(フレンド、フォロワー、ブロック、リストメンバー等)

    private fun loadFriends(pager: MkyPager) {
        // Unlike startMkyPager, this path does not check pagerFragmentViewModel for a running job
        // first.
        coroutineTarget.launch {
            MkyFriendFetcher(this@MkyUserTimelineFragment).startAsync(pager)
        }
    }

    /**
     * Only MKY_PAGER rows start loading; taps on any other row type are ignored.
     */
    override fun firePager(data: ListData, position: Int) {
        MyLog.dd("** ページャ発動, id[${data.id}]")
        when (data.type) {
            ListData.Type.MKY_PAGER -> {
                startMkyPager(data.castAs(MkyPagerListData::class.java), position)
            }

            else -> Unit
        }
    }

    private fun startMkyPager(
        data: MkyPagerListData,
        position: Int,
    ) {
        val context = requireContext()
        val pagerType = data.pager.getGuessPagerType()
        logger.dd {
            "untilId[${data.pager.untilId}]," +
                " since[${data.pager.sinceId}], limit[${data.pager.limit}]," +
                " pagerType[$pagerType], position[$position/${viewModel.statusListSize}]"
        }

        // 実行中のジョブがあればなにもしない
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }

        // Counts as a gap request only when the guessed type is PreviousOrGap and the view model
        // reports a MKY_USER row at the next position after the pager.
        val gapRequest = pagerType == PagerType.PreviousOrGap && viewModel.isNextPositionStatus(position, ListData.Type.MKY_USER)
        lifecycleScope.launch(Dispatchers.Main) {
            val scrollPosChooser = ScrollPosChooser(context)
            // A null result means the user dismissed the dialog, so nothing is loaded and no
            // loading flag is set.
            val selectedPagerType =
                scrollPosChooser.getOrSelectByDialog(
                    gapRequest,
                    pagerType,
                    false,
                )

            if (selectedPagerType == null) {
                logger.dd { "cancel" }
                return@launch
            }

            // This pane list matches the ones in onRefresh and onViewCreated, so a new user pane
            // type must be added to all three.
            when (paneType) {
                PaneType.MKY_FOLLOW,
                PaneType.MKY_FOLLOWER,
                PaneType.MKY_LIST_MEMBER,
                PaneType.MKY_SUGGESTED_USERS,
                PaneType.MKY_FOLLOW_REQUESTS,
                PaneType.MKY_BLOCKS,
                -> {
                    // The flag is set and the row is redrawn before fetching. On failure,
                    // reflectNewUserDataToList clears the flags on all pager rows.
                    data.pagerLoading = true
                    notifyPagerItemChanged(position)
                    MkyFriendFetcher(this@MkyUserTimelineFragment).startAsync(data.pager)
                }

                else -> logger.ee("未サポートです")
            }
        }
    }

    override fun onRefresh() {
        logger.dd { "start" }
        if (activity == null) {
            return
        }
        when (paneType) {
            PaneType.MKY_FOLLOW,
            PaneType.MKY_FOLLOWER,
            PaneType.MKY_LIST_MEMBER,
            PaneType.MKY_SUGGESTED_USERS,
            PaneType.MKY_FOLLOW_REQUESTS,
            PaneType.MKY_BLOCKS,
            -> {
                // The new pager has no untilId, so it starts a fresh first page. Its limit comes
                // from the tweetGetCount setting.
                loadFriends(MkyPager(TPConfig(logger).tweetGetCount.toLong()))
            }

            else -> Unit
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        logger.dd { "mStatusList[${viewModel.statusListSize}]" }
        when (paneType) {
            PaneType.MKY_FOLLOW,
            PaneType.MKY_FOLLOWER,
            PaneType.MKY_LIST_MEMBER,
            PaneType.MKY_SUGGESTED_USERS,
            PaneType.MKY_FOLLOW_REQUESTS,
            PaneType.MKY_BLOCKS,
            -> {
                logger.dd { "※キャッシュがないので強制的にロードする" }
                launch {
                    // 少し待ってからリロードする
                    delay(100)
                    // Waits 100 ms and then forces a reload, because these panes show nothing
                    // until they are fetched.
                    doReload()
                }
            }
            else -> Unit
        }
        logger.iiWithElapsedTime(
            "startupseq[{elapsed}ms] done",
            C.sStartedAt,
        )
    }

    /**
     * Synchronized so that two fetch callbacks on this fragment cannot interleave their list
     * edits.
     */
    @Synchronized
    fun reflectNewUserDataToList(
        result: List<User>?,
        pager: MkyPager,
        nextPagerId: String?,
    ) {
        // A null result is treated as a failed fetch. The list is left unchanged, but every pager
        // row is reset so it can be tapped again.
        if (result == null) {
            viewModel.setAllPagerObjectsNotLoading(ListData.Type.MKY_PAGER)
            return
        }

        // The scroll position is captured before any list edit so it can be restored after the
        // rows shift.
        val savedScrollInfo = mRecyclerViewPresenter.getScrollInfo()
        val currentTimeMillis = System.currentTimeMillis()

        // The trailing spacer and pager are removed first, so the users are appended after the
        // existing rows and a new pager and spacer end up last.
        viewModel.statusListOperator.removeLastDummySpacerAndPager()
        logger.ddWithElapsedTime("remove last pager: elapsed[{elapsed}ms]", currentTimeMillis)

        // データ更新
        val (_, insertedCount) =
            viewModel.statusListOperator.insertMkyUsers(result, viewModel.statusListSize)
        logger.ddWithElapsedTime(
            "loaded: new[${result.size}] size[${viewModel.statusListSize}][$insertedCount] elapsed[{elapsed}ms]",
            currentTimeMillis,
        )

        // ページャ更新
        logger.dd {
            "result[${result.size}] pager[${pager.limit}]"
        }
        // A next pager is added only when the page was full. With a limit of 20, a page of 20
        // users adds a pager, while a page of 13 is treated as the end. A missing nextPagerId also
        // ends paging.
        if (nextPagerId != null && result.isNotEmpty() && result.size >= pager.limit) {
            val nextPager = MkyPager(TPConfig(logger).tweetGetCount.toLong(), untilId = nextPagerId)
            // The row's DataId comes from makePreviousMisskeyId applied to untilId, not from
            // untilId itself.
            val convertedNextId =
                MisskeyIdConverter(logger).makePreviousMisskeyId(nextPager.untilId!!)
            val pagerId = DataId(convertedNextId)
            viewModel.mStatusList.add(MkyPagerListData(nextPager, pagerId))
        }

        logger.ddWithElapsedTime("paging updated: elapsed[{elapsed}ms]", currentTimeMillis)

        // The spacer is added last so it stays below the new pager row.
        viewModel.statusListOperator.addDummySpacer(mainActivityViewModel.dummySpacerRatio)
        viewModel.notifyListDataChanged()
        mRecyclerViewPresenter.restoreScrollPos(getActivity(), savedScrollInfo)

        logger.ddWithElapsedTime("restored scroll pos elapsed[{elapsed}ms]", currentTimeMillis)
    }
}
