/*
 * Runs one timeline fetch and applies its result. The caller's fetcher gets a shallow copy of the
 * current status list inside a network-loading wrapper. The merged result is then reflected into
 * the list against that same copy and the scroll position read just before. Afterwards the unread
 * counter is signalled and the merge result is returned.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline.fetcher

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.reflector.MergedDataReflector
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragmentViewModelImpl
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.timeline_repository.merger.MergeResult
import kotlinx.coroutines.yield
import java.util.LinkedList
import java.util.concurrent.CancellationException

class SimpleFetcherDelegate<T> (
        private val f: PagerFragmentImpl,
        private val viewModel: TimelineFragmentViewModelImpl,
) {
    /**
     * Convenience constructor that takes the view model from the fragment itself.
     */
    constructor(fragment: TimelineFragment) : this(fragment, fragment.viewModel)

    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    private val logger = pagerFragmentViewModel.logger
    private val mPaneInfo = pagerFragmentViewModel.paneInfo

    suspend fun fetchAsync(
            scrollPosAfterFetch: ScrollPosAfterFetch,
            type: ListData.Type,
            fetcher: suspend (LinkedList<ListData>) -> MergeResult<T>,
    ): MergeResult<T> {
        try {
            // The fetcher and the reflector both use this snapshot, so they work from the same
            // list even if mStatusList changes meanwhile.
            val srcLinkedList = LinkedList(viewModel.mStatusList) // シャローコピー
            // [API CALL]
            val mergeResultList = FragmentCoroutineUtil.networkLoading(f, type) {
                fetcher(srcLinkedList)
            }
            logger.dd("fetch and save done")

            pagerFragmentViewModel.setLastLoadedTime()

            // yield lets a pending cancellation take effect before the list on screen is touched.
            yield()

            // スクロール位置を調整
            val scrollInfo = f.mRecyclerViewPresenter.getScrollInfo()
            logger.dd("getScrollInfo[$scrollInfo]")

            // リストに反映
            val startMs = System.currentTimeMillis()

            // reflect
            val reflector = MergedDataReflector(f, viewModel, scrollPosAfterFetch)
            reflector.reflectMergedDataToList(mergeResultList, srcLinkedList, scrollInfo)
            logger.ddWithElapsedTime(
                "reflected to the list [${mPaneInfo.tabKey}] elapsed[{elapsed}ms]",
                startMs
            )

            // 未読件数カウンタを更新
            f.mainActivityViewModel.unreadCountUpdated.call()
            logger.dd("UI Updated [${mPaneInfo.tabKey}] elapsed[{elapsed}ms]")

            return mergeResultList
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            val activity = f.fennoRiaActivity
            if (activity != null && activity.mIsForeground) {
                throw e
            }

            logger.ww("バックグラウンドなので終了する")
            // 新しい例外がスローされる
            throw CancellationException("activity is background")
        }
    }
}
