/*
 * Shows Mastodon user lists (list members, blocks, follow requests, suggested users, follows and
 * followers) and pages through them. Loading starts in three ways: a reload shortly after the view
 * is created, pull-to-refresh for the first page, or a tap on a pager row, which first asks for a
 * scroll position and then fetches that pager's range. Each fetch is handed to MstFriendFetcher,
 * and reflectNewUserDataToList rebuilds the end of the list from a result. Other pane types are
 * ignored or only logged as unsupported.
 */
package com.fennoria.pf_fediverse.mst_user

import com.fennoria.core.C
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fennoria.core.presenter.ScrollPosChooser
import com.fennoria.core_fediverse.guessPagerType
import com.fennoria.core_fediverse.listdata.MstPagerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.pf_fediverse.mst_timeline.MstTimelineFragment
import com.fennoria.pf_fediverse.mst_user.usecase.MstFriendFetcher
import com.fennoria.shared_core.AppStartupInfo
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PagerType
import jp.quasatro.util.MyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mastodon4j.api.Pageable
import mastodon4j.api.Range
import mastodon4j.api.entity.Account

open class MstUserTimelineFragment : MstTimelineFragment(),
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Only MST_PAGER rows start paging; taps on any other list item type fall into the empty
     * branch and do nothing.
     */
    override fun firePager(listData: ListData, statusListPosition: Int) {
        MyLog.dd("** ページャ発動, id[" + listData.id + "]")
        when (listData.type) {
            ListData.Type.MST_PAGER -> {
                startMstPager(listData.castAs(MstPagerListData::class.java), statusListPosition)
            }
            else -> {}
        }
    }

    /**
     * Used by pull-to-refresh; the fetch runs in a coroutine on coroutineTarget, so this returns
     * before any data arrives.
     */
    private fun loadFriends(range: Range) {
        // read friends generic
        coroutineTarget.launch {
            MstFriendFetcher(this@MstUserTimelineFragment).startAsync(range) // start loading
        }
    }

    /**
     * Runs in a fixed order: log the pager's range, refuse to start while another paging job is
     * running, ask where to keep the scroll position, then mark the row as loading and fetch that
     * range.
     */
    private fun startMstPager(listData: MstPagerListData, statusListPosition: Int) {
        val context= requireContext()
        val pagerType = listData.pager.guessPagerType

        logger.dd {
            "maxId[" + listData.pager.range.maxId + "], since[" + listData.pager.range.sinceId + "], " +
                    "limit[" + listData.pager.range.limit + "], " +
                    "pagerType[" + pagerType + "], " +
                    "position[" + statusListPosition + "/" + viewModel.statusListSize + "]"
        }

        // ページング中か確認
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            // 処理キャンセル
            return
        }

        // True only for a PreviousOrGap pager where the view model reports the next position as an
        // MST_USER row; the chooser gets this flag to decide how to place the scroll position.
        val isLastItem =
                pagerType === PagerType.PreviousOrGap && viewModel.isNextPositionStatus(
                        statusListPosition,
                        ListData.Type.MST_USER
                )
        // The chooser runs on the main dispatcher because it may show a dialog. A null answer
        // means the choice was cancelled, and nothing is loaded.
        lifecycleScope.launch(Dispatchers.Main) {
            val scrollPosType = ScrollPosChooser(context).getOrSelectByDialog(
                    isLastItem,
                    pagerType,
                    false
            )
            if (scrollPosType == null) {
                // キャンセルされた
                logger.dd { "cancel" }
                return@launch
            }

            // Same six pane types as onRefresh and onViewCreated; for any other pane the pager
            // only logs an error and is never marked loading.
            when (paneType) {
                PaneType.MST_LIST_MEMBER,
                PaneType.MST_BLOCKS,
                PaneType.MST_FOLLOW_REQUESTS,
                PaneType.MST_SUGGESTED_USERS,

                PaneType.MST_FOLLOW,
                PaneType.MST_FOLLOWER
                -> {
                    // 処理中表示
                    listData.pagerLoading = true
                    // Redraws only this row so it shows the loading state before the fetch starts;
                    // reflectNewUserDataToList removes the pager later or clears its flag.
                    notifyPagerItemChanged(statusListPosition)

                    // 読み込み開始
                    MstFriendFetcher(this@MstUserTimelineFragment).startAsync(listData.pager.range) // start loading
                }
                else -> logger.ee("未サポートです")
            }
        }
    }

    override fun onRefresh() {
        logger.dd { "start" }
        // Returns early when the fragment is not attached to an activity, so the list is not
        // reloaded.
        if (activity == null) {
            return
        }
        when (paneType) {
            PaneType.MST_LIST_MEMBER,
            PaneType.MST_BLOCKS,
            PaneType.MST_FOLLOW_REQUESTS,
            PaneType.MST_SUGGESTED_USERS,

            PaneType.MST_FOLLOW,
            PaneType.MST_FOLLOWER
            -> {
                // pull to refreshによるデータ追加時はキャッシュは無視して強制的に読み込む
                // 最初のページを読み込む
                val tweetGetCount = TPConfig(logger).tweetGetCount
                // The Range has no maxId, so the request starts from the newest users, with a page
                // size from tweetGetCount.
                loadFriends(
                        Range(
                                limit = tweetGetCount
                        )
                )
            }
            else -> {}
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        logger.dd { "mStatusList[" + viewModel.statusListSize + "]" }

        when (paneType) {
            PaneType.MST_LIST_MEMBER,
            PaneType.MST_BLOCKS,
            PaneType.MST_FOLLOW_REQUESTS,
            PaneType.MST_SUGGESTED_USERS,

            PaneType.MST_FOLLOW,
            PaneType.MST_FOLLOWER
            -> {
                // キャッシュなし
                logger.dd { "※キャッシュがないので強制的にロードする" }
                // The reload runs 100 ms later in a coroutine instead of directly inside
                // onViewCreated.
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
     * Synchronized so that two results delivered close together cannot interleave their edits to
     * the status list. A null result means the read failed or returned nothing: every pager row is
     * reset to not loading, so no spinner stays on, and the list is left as it was.
     */
    @Synchronized
    fun reflectNewUserDataToList(
            readResult: Pageable<Account>?,
            loadedOlderRange: Range
    ) {
        val pageable = readResult ?: run {
            viewModel.setAllPagerObjectsNotLoading(ListData.Type.MST_PAGER)
            return
        }

        // 現在のスクロール位置を保存する
        val scrollInfo = mRecyclerViewPresenter.getScrollInfo()
        // One start time is shared by the elapsed-time logs below, so each logged value is
        // cumulative from this point.
        val begin = System.currentTimeMillis()

        // remove last pager
        viewModel.statusListOperator.removeLastDummySpacerAndPager()
        logger.ddWithElapsedTime("remove last pager: elapsed[{elapsed}ms]", begin)

        // add tweets to mStatusList
        val (_, addedItems) = viewModel.statusListOperator.insertMstUsers(pageable.part, viewModel.statusListSize)
        logger.ddWithElapsedTime(
                "loaded: new[" + pageable.part.size + "] size[" + viewModel.statusListSize + "][" + addedItems + "] " +
                        "elapsed[{elapsed}ms]",
                begin)

        // update paging
        val link = pageable.link
        logger.dd { "link[$link]" }
        // A next-page pager is added only when the response links to an older page with maxId of
        // at least 1. For example, maxId 12345 gives a pager with Range(maxId 12345, limit
        // tweetGetCount); with no link, nothing is added and paging ends. The pager goes after the
        // new users and before the spacer, and the next call removes both again first.
        if (link != null && link.maxId >= 1) {
            //  要求rangeからページャを作成する
            val tweetGetCount = TPConfig(logger).tweetGetCount
            val range = Range(link.maxId, limit = tweetGetCount)
            viewModel.mStatusList.add(MstPagerListData(MstPager(range)))
        }

        logger.ddWithElapsedTime("paging updated: elapsed[{elapsed}ms]", begin)

        // add dummy spacer to scroll position
        viewModel.statusListOperator.addDummySpacer(mainActivityViewModel.dummySpacerRatio)

        // notify data set changed
        viewModel.notifyListDataChanged()
        // The scroll position saved before the edits is restored after the change notice, so the
        // newly appended rows do not move the visible part of the list.
        mRecyclerViewPresenter.restoreScrollPos(activity, scrollInfo)
        logger.ddWithElapsedTime("restored scroll pos elapsed[{elapsed}ms]", begin)
    }
}
