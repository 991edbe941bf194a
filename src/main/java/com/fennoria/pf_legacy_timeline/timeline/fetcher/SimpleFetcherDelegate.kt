/*
 * Runs one timeline fetch and applies its result to the list. It snapshots the view model's status
 * list, runs the caller's fetcher on that snapshot inside the loading wrapper, records the load
 * time and captures the scroll state. It then hands the merge result, the snapshot and the scroll
 * state to MergedDataReflector and signals that unread counts changed. Any failure is rethrown as
 * it is while the activity is in the foreground, and becomes a CancellationException otherwise.
 */
package com.fennoria.pf_legacy_timeline.timeline.fetcher

import com.fennoria.core.repository.MergeResult
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.ScrollPosType
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_legacy_timeline.reflector.MergedDataReflector
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragmentViewModelImpl
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.yield
import java.util.LinkedList
import java.util.concurrent.CancellationException

class SimpleFetcherDelegate<T>(
    private val f: PagerFragmentImpl,
    private val viewModel: LegacyTimelineFragmentViewModelImpl
) {
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl = viewModel.pagerFragmentViewModel
    private val logger: MyLogger = pagerFragmentViewModel.logger
    private val mPaneInfo: PaneInfo = pagerFragmentViewModel.paneInfo

    constructor(fragment: LegacyTimelineFragment) :
        this(fragment, fragment.viewModel)

    suspend fun fetchAsync(
        type: ScrollPosType,
        listType: ListData.Type,
        fetcher: suspend (LinkedList<ListData>) -> MergeResult<T>,
    ): MergeResult<T> {
        try {
            // A copy taken before loading; this same copy goes to the fetcher and later to the
            // reflector as the list state to merge against.
            val statusList = LinkedList(viewModel.mStatusList)

            // load new statuses
            val mergeResult = FragmentCoroutineUtil.networkLoadingWithPagerClear(viewModel, listType) {
                fetcher(statusList)
            }

            logger.dd { "fetch and save done" }
            pagerFragmentViewModel.setLastLoadedTime()
            // yield throws if the coroutine was cancelled during loading, so a cancelled fetch
            // stops before touching the UI and lands in the catch below.
            yield()

            // save scroll info before reflecting to adapter
            val scrollInfo = f.mRecyclerViewPresenter.getScrollInfo()

            logger.dd { "getScrollInfo[$scrollInfo]" }

            // show new statuses
            val startTime = System.currentTimeMillis()
            MergedDataReflector(f, viewModel, type).reflectMergedDataToList(mergeResult, statusList, scrollInfo)
            logger.ddWithElapsedTime("reflected to the list [${mPaneInfo.tabKey}] elapsed[{elapsed}ms]", startTime)
            f.mainActivityViewModel.unreadCountUpdated.call()
            logger.dd { "UI Updated [${mPaneInfo.tabKey}] elapsed[{elapsed}ms]" }

            return mergeResult
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)

            // A null activity counts as not foreground, so it also ends as a cancellation.
            if (f.fennoRiaActivity?.mIsForeground == true) {
                throw e
            }

            // バックグラウンドなのでキャンセル扱いで終了
            logger.ww("バックグラウンドなので終了する")
            throw CancellationException("activity is background")
        }
    }

}
