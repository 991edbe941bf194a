/*
 * Runs a caller-supplied fetch that merges new data into a copy of the current status list, then
 * applies the merge result to the list while keeping scroll position. Steps run in order:
 * snapshot, fetch under network-loading, record load time, yield, read scroll info, reflect,
 * notify unread counts. On failure the error is rethrown only while the activity is in the
 * foreground; otherwise it is turned into a cancellation.
 */
package com.fennoria.timeline_fragment_impl.timeline.fetcher

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.reflector.MergedDataReflector
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.timeline_repository.merger.MergeResult
import java.util.LinkedList
import java.util.concurrent.CancellationException
import kotlinx.coroutines.yield

class SimpleFetcherDelegate(private val f: TimelineFragment) {
    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    private val logger = pagerFragmentViewModel.logger
    private val mPaneInfo = pagerFragmentViewModel.paneInfo

    suspend fun fetchAsync(
        fetch: ScrollPosAfterFetch,
        progressType: ListData.Type,
        fetcher: suspend (LinkedList<ListData>) -> MergeResult
    ): MergeResult {
        return try {
            // The copy is made before fetching, so the fetcher and the reflector compare against
            // the same pre-fetch contents.
            val beforeFetchList = LinkedList(f.viewModel.mStatusList)    // 取得前のリスト退避
            val mergeResult = FragmentCoroutineUtil.networkLoading(f, progressType) {
                fetcher(beforeFetchList)
            }
            logger.dd("fetch and save done")
            pagerFragmentViewModel.setLastLoadedTime()

            // Show updating
            yield()

            // 現在のスクロール位置を取得
            val scrollInfo = f.mRecyclerViewPresenter.getScrollInfo()
            logger.dd("getScrollInfo[$scrollInfo]")

            // Start time for the elapsed-time log after reflection.
            val elapsed = System.currentTimeMillis()

            MergedDataReflector(f,fetch).reflectMergedDataToList(
                    mergeResult,
                    beforeFetchList,
                    scrollInfo
                )

            logger.ddWithElapsedTime(
                "reflected to the list [" + mPaneInfo.tabKey + "] elapsed[{elapsed}ms]",
                elapsed
            )

            // Fires only after the list has been updated.
            f.mainActivityViewModel.unreadCountUpdated.call()

            logger.dd("UI Updated [" + mPaneInfo.tabKey + "] elapsed[{elapsed}ms]")
            mergeResult
        } catch (t: Throwable) {
            logger.ee("catch")
            logger.ee(t)

            // A null activity counts as background. The JVM coroutine CancellationException is
            // this class, so the coroutine ends as cancelled rather than failed.
            if (f.fennoRiaActivity?.mIsForeground == true) {
                throw t
            } else {
                // フォアグラウンドでないので coroutine を終了する
                logger.ww("バックグラウンドなので終了する")
                throw CancellationException("activity is background")
            }
        }
    }
}
