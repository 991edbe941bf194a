/*
 * Shows Misskey user lists (list members, follow requests, suggested users, follows, followers) on
 * top of the shared timeline fragment, and ignores every other pane type. On view creation and on
 * refresh it builds an MkyPager that sets only a limit, taken from the configured fetch count, and
 * starts MkyFriendFetcher with it. Tapping a pager row starts the same fetcher with that row's
 * pager, after the user picks a scroll behaviour. reflectNewUserDataToList merges a page of users
 * into the shared status list, keeping the pager row and dummy spacer at the end. A pager tap is
 * refused with a toast while another pager job is running.
 */
package com.fennoria.pf_mky_timeline_fragment.user

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.C
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MkyPagerListData
import com.fennoria.db_api.model.DataId
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.domain.PaneType
import com.fennoria.pf_mky_timeline_fragment.MkyTimelineFragment
import com.fennoria.pf_mky_timeline_fragment.user.usecase.MkyFriendFetcher
import com.fennoria.pf_mst_timeline_fragment.R
import com.fennoria.pf_timeline_fragment_impl.presenter.ScrollPosChooser
import com.fennoria.shared_core.MisskeyIdConverter
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PagerType
import com.fennoria.shared_core.util.getGuessPagerType
import jp.quasatro.util.MyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import misskey4j.entity.User

class MkyUserTimelineFragment : MkyTimelineFragment() {
    /**
     * Unlike startMkyPager, this skips the running-job check and the scroll dialog, and marks no
     * row as loading.
     */
    private fun loadFriends(pager: MkyPager) {
        coroutineTarget.launch {
            MkyFriendFetcher(this@MkyUserTimelineFragment).startAsync(pager)
        }
    }

    private fun startMkyPager(data: MkyPagerListData, position: Int) {
        val context = requireContext()
        val pagerType = data.pager.getGuessPagerType()
        logger.dd(
            "untilId[${data.pager.untilId}], since[${data.pager.sinceId}], limit[${data.pager.limit}], pagerType[$pagerType], position[$position/${viewModel.statusListSize}]"
        )

        // ページャ処理実行中の場合（同時実行処理はできない）
        if (pagerFragmentViewModel.isCurrentJobRunning) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        // This is true only when the pager is guessed as PreviousOrGap and the next position holds
        // an MKY_USER row, so the chooser also asks how to handle the gap.
        val gapRequest =
            pagerType == PagerType.PreviousOrGap &&
                viewModel.isNextPositionStatus(position, ListData.Type.MKY_USER)
        // 次のページャやGapを追加する前にスクロール位置を選択する必要がある場合、スクロール方法を選択させる
        lifecycleScope.launch(Dispatchers.Main) {
            // A null result means the dialog was cancelled, so nothing is fetched and the row is
            // never marked loading.
            val scrollPosPref = ScrollPosChooser(context)
                .getOrSelectByDialog(
                    isGapSelectionNeeded = gapRequest,
                    pagerType = pagerType,
                    false
                )
                ?: run {
                    logger.dd("cancel")
                    return@launch
                }

            when (paneType) {
                PaneType.MKY_LIST_MEMBER,
                PaneType.MKY_FOLLOW_REQUESTS,
                PaneType.MKY_SUGGESTED_USERS,
                PaneType.MKY_FOLLOW,
                PaneType.MKY_FOLLOWER,
                -> {
                        // The row is flagged loading and redrawn before the fetch starts, so it
                        // shows progress; a null result later clears the flag through
                        // setAllPagerObjectsNotLoading.
                        data.setPagerLoading(true)
                        notifyPagerItemChanged(position)
                        MkyFriendFetcher(this@MkyUserTimelineFragment).startAsync(
                            pager = data.pager,
                        )
                    }
                else -> logger.ee("未サポートです")
            } // when
        } // launch
    }

    /**
     * Only MKY_PAGER rows trigger a load; taps on any other row type do nothing.
     */
    override fun firePager(data: ListData, position: Int) {
        MyLog.dd("** ページャ発動, id[" + data.id + "]")
        when (data.type) {
            ListData.Type.MKY_PAGER -> startMkyPager(data.castAs(MkyPagerListData::class.java), position)

            else -> {
                /*nop*/
            }
        }
    }

    override fun onRefresh() {
        logger.dd("start")
        activity ?: return // 終了中
        when (paneType) {
            PaneType.MKY_LIST_MEMBER,
            PaneType.MKY_FOLLOW_REQUESTS,
            PaneType.MKY_SUGGESTED_USERS,
            PaneType.MKY_FOLLOW,
            PaneType.MKY_FOLLOWER,
            -> {
                // A refresh always starts from a pager with only a limit, not from the ids of rows
                // already listed.
                val tweetGetCount = TPConfig(logger).tweetGetCount
                loadFriends(pager = MkyPager(limit = tweetGetCount))
            }
            else -> {}
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logger.dd("mStatusList[${viewModel.statusListSize}]")

        when (paneType) {
            PaneType.MKY_LIST_MEMBER,
            PaneType.MKY_FOLLOW_REQUESTS,
            PaneType.MKY_SUGGESTED_USERS,
            PaneType.MKY_FOLLOW,
            PaneType.MKY_FOLLOWER,
            -> {
                logger.dd("※キャッシュがないので強制的にロードする")
                // These panes reload on every view creation, 100 ms after setup, rather than
                // relying on the rows the view model already holds.
                launch {
                    delay(100)
                    doReload()
                }
            }
            else -> {}
        }
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    /**
     * Synchronized so two result deliveries cannot interleave the remove, insert and append steps
     * on the same list.
     */
    @Synchronized
    fun reflectNewUserDataToList(result: List<User>?, pager: MkyPager, accountId: String?) {
        // A failed fetch leaves the list untouched but clears the loading flag on every MKY_PAGER
        // row, so they can be tapped again.
        if (result == null) {
            viewModel.setAllPagerObjectsNotLoading(com.fennoria.db_api.listdata.ListData.Type.MKY_PAGER)
            return
        }
        // The scroll state is captured before any row changes, so it can be restored after the
        // redraw at the end.
        val scrollInfo = mRecyclerViewPresenter.getScrollInfo()

        val start = System.currentTimeMillis()

        // 最後のページャを削除
        viewModel.statusListOperator.removeLastDummySpacerAndPager()
        logger.ddWithElapsedTime("remove last pager: elapsed[{elapsed}ms]", start)

        // mStatusListに結果を追加、更新
        val pair = viewModel.statusListOperator.insertMkyUsers(result, viewModel.statusListSize)
        val newStatusListCount = pair.second
        logger.ddWithElapsedTime(
            "loaded: " +
                "new[${result.size}] " +
                "size[${viewModel.statusListSize}]" +
                "[$newStatusListCount] " +
                "elapsed[{elapsed}ms]",
            start
        )

        // 次読み込み用に_pagerを更新
        logger.dd("result[${result.size}] pager[${pager.limit}]")
        if (accountId != null) {
            // 結果あり
            if (result.isNotEmpty() && result.size >= pager.limit) {
                val tweetGetCount = TPConfig(logger).tweetGetCount
                val pagerTop = MkyPager(limit = tweetGetCount, untilId = accountId)
                val convert = MisskeyIdConverter(logger)
                // The row's DataId comes from makePreviousMisskeyId(accountId), so it does not
                // reuse accountId itself.
                val previousMisskeyId = convert.makePreviousMisskeyId(pagerTop.untilId!!)
                val pagerTopId = DataId(previousMisskeyId)
                viewModel.mStatusList.add(MkyPagerListData(pagerTop, pagerTopId))
            }
        }
        logger.ddWithElapsedTime("paging updated: elapsed[{elapsed}ms]", start)

        // The spacer is re-added after the optional pager so it stays the last row, mirroring its
        // removal at the start.
        viewModel.statusListOperator.addDummySpacer(
            dummySpacerRatio = mainActivityViewModel.dummySpacerRatio,
        )

        // listViewの更新を通知
        viewModel.notifyListDataChanged()

        // リスト再描画後のスクロール位置を決定・復元
        mRecyclerViewPresenter.restoreScrollPos(activity, scrollInfo)
        logger.ddWithElapsedTime("restored scroll pos elapsed[{elapsed}ms]", start)
    }
}
