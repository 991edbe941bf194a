/*
 * Shows Mastodon account lists (suggested users, follow requests, blocks, followers, follows, list
 * members) in a timeline pane. On first view creation and on refresh it runs MstFriendFetcher with
 * a Range. reflectNewUserDataToList takes a fetched page, appends its accounts and, when the page
 * has a next link, a pager row. Tapping that pager goes through firePager and startMstPager, which
 * fetches the pager's range. All edits go to the shared viewModel list, and each page keeps the
 * pager and dummy spacer as the last rows.
 */
package com.fennoria.pf_mst_timeline_fragment.user

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.C
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_fediverse.listdata.MstPagerListData
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.domain.PaneType
import com.fennoria.pf_mst_timeline_fragment.MstTimelineFragment
import com.fennoria.pf_mst_timeline_fragment.R
import com.fennoria.pf_mst_timeline_fragment.user.usecase.MstFriendFetcher
import com.fennoria.pf_timeline_fragment_impl.presenter.ScrollPosChooser
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PagerType
import com.fennoria.shared_core.util.getGuessPagerType
import jp.quasatro.util.MyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mastodon4j.api.Pageable
import mastodon4j.api.Range
import mastodon4j.api.entity.Account

class MstUserTimelineFragment :
    MstTimelineFragment() {
    /**
     * Serializes calls on this instance so that two pages arriving together cannot interleave
     * their edits to the shared list.
     */
    @Synchronized
    fun reflectNewUserDataToList(
        pageable: Pageable<Account>?,
        range: Range
    ) {
        // A null page counts as a failure: every MST_PAGER row has its loading flag cleared so it
        // can be tapped again, and nothing else changes.
        if (pageable == null) {
            // エラー
            viewModel.setAllPagerObjectsNotLoading(ListData.Type.MST_PAGER)
            return
        }

        // Captured before any list edit so that the scroll position can be restored once the list
        // has been rebuilt.
        val scrollInfo = mRecyclerViewPresenter.getScrollInfo()
        val startedAt = System.currentTimeMillis()

        // The old pager and spacer are removed first, so the new accounts land right after the
        // last real row instead of after them.
        viewModel.statusListOperator.removeLastDummySpacerAndPager()
        logger.ddWithElapsedTime("remove last pager: elapsed[{elapsed}ms]", startedAt)

        val statusListSize = viewModel.statusListSize
        // Insertion index is the current size, so the accounts are appended in the order the page
        // returned them.
        val (_, insertedCount) = viewModel.statusListOperator.insertMstUsers(pageable.part, statusListSize)
        logger.ddWithElapsedTime(
            "loaded: new[${pageable.part.size}] size[${viewModel.statusListSize}][$insertedCount] elapsed[{elapsed}ms]",
            startedAt
        )

        // 次ページがあればページャを追加する
        val link = pageable.link
        logger.dd("link[$link]")
        // A pager is added only for a usable maxId. For example, maxId 500 gives Range(maxId=500,
        // limit=tweetGetCount), while a null link or a maxId of 0 ends the list with no pager.
        if (link != null && link.maxId >= 1L) {
            val tweetGetCount = TPConfig(logger).tweetGetCount
            val nextRange = Range(maxId = link.maxId, limit = tweetGetCount)
            viewModel.mStatusList.add(MstPagerListData(MstPager(nextRange)))
        }
        logger.ddWithElapsedTime("paging updated: elapsed[{elapsed}ms]", startedAt)

        // ダミースペーサ追加
        viewModel.statusListOperator.addDummySpacer(mainActivityViewModel.dummySpacerRatio)

        // リスト更新
        viewModel.notifyListDataChanged()

        mRecyclerViewPresenter.restoreScrollPos(activity, scrollInfo)
        logger.ddWithElapsedTime("restored scroll pos elapsed[{elapsed}ms]", startedAt)
    }

    private fun loadFriends(range: Range) {
        coroutineTarget.launch {
            MstFriendFetcher(this@MstUserTimelineFragment).startAsync(range)
        }
    }

    private fun startMstPager(
        listData: MstPagerListData,
        position: Int,
    ) {
        val context = requireContext()
        val pagerType = getGuessPagerType(listData.pager)

        logger.dd(
            "maxId[${listData.pager.range.maxId}]" +
                ", since[${listData.pager.range.sinceId}]" +
                ", limit[${listData.pager.range.limit}]" +
                ", pagerType[$pagerType], position[$position/${viewModel.statusListSize}]",
        )

        // Only one fetch job may run at a time, so a second tap is rejected with a toast.
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            // タスク実行中なのでエラー表示
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        // Treated as a gap only when the pager is guessed as PreviousOrGap and the following
        // position holds an MST_USER row.
        val gapRequest = (pagerType == PagerType.PreviousOrGap &&
            viewModel.isNextPositionStatus(position, ListData.Type.MST_USER))

        lifecycleScope.launch(Dispatchers.Main) {
            val pagerLoadTarget =
                ScrollPosChooser(context)
                    .getOrSelectByDialog(
                        gapRequest,
                        pagerType,
                        false,
                    )
            // Null means no load target was chosen in the dialog.
            if (pagerLoadTarget == null) {
                // 取得対象範囲未選択
                logger.dd("cancel")
                return@launch
            }

            when (paneType) {
                PaneType.MST_SUGGESTED_USERS,
                PaneType.MST_FOLLOW_REQUESTS,
                PaneType.MST_BLOCKS,
                PaneType.MST_FOLLOWER,
                PaneType.MST_FOLLOW,
                PaneType.MST_LIST_MEMBER,
                -> {
                    // The row is marked loading and redrawn before the fetch starts. A failed
                    // fetch clears the flag again through the null-page branch of
                    // reflectNewUserDataToList.
                    listData.pagerLoading = true
                    notifyPagerItemChanged(position)
                    // ユーザ追加のパターン(つぶやき追加ではない)
                    MstFriendFetcher(this@MstUserTimelineFragment).startAsync(listData.pager.range)
                }

                else -> {
                    logger.ee("未サポートです")
                }
            }
        }
    }

    override fun firePager(
        data: ListData,
        position: Int,
    ) {
        MyLog.dd("** ページャ発動, id[${data.id}]")
        when (data.type) {
            ListData.Type.MST_PAGER -> {
                // The cast holds because the type was checked as MST_PAGER.
                startMstPager(data.castAs(MstPagerListData::class.java), position)
            }

            else -> {
                // 何もしない
            }
        }
    }

    override fun onRefresh() {
        logger.dd("start")

        // Without an attached activity there is nothing to load into.
        if (activity == null) {
            return
        }

        when (paneType) {
            PaneType.MST_SUGGESTED_USERS,
            PaneType.MST_BLOCKS,
            PaneType.MST_FOLLOW_REQUESTS,
            PaneType.MST_FOLLOWER,
            PaneType.MST_FOLLOW,
            PaneType.MST_LIST_MEMBER,
            -> {
                // The first page has only a limit and no maxId, so it starts from the newest
                // entries.
                loadFriends(Range(limit = TPConfig(logger).tweetGetCount))
            }

            else -> {
                // 何もしない
            }
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        logger.dd("mStatusList[${viewModel.statusListSize}]")
        when (paneType) {
            PaneType.MST_SUGGESTED_USERS,
            PaneType.MST_BLOCKS,
            PaneType.MST_FOLLOW_REQUESTS,
            PaneType.MST_FOLLOWER,
            PaneType.MST_FOLLOW,
            PaneType.MST_LIST_MEMBER,
            -> {
                logger.dd("※キャッシュがないので強制的にロードする")
                // Always forces a load because these panes keep no cache. The 100 ms wait runs
                // before doReload.
                launch {
                    // 少し待ってからリロードする
                    delay(100)
                    doReload()
                }
            }

            else -> {
                // 何もしない
            }
        }

        // Startup timing is measured from C.sStartedAt.
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }
}
