/*
 * Runs a Misskey search for the timeline fragment and merges the results into its list. fetchAsync
 * gives a copy of the status list to MisskeySearchRepository inside
 * FragmentCoroutineUtil.networkLoading. It then records the load time, stops the refresh spinner
 * and reads the scroll position. MergedDataReflector applies the result using the
 * scrollPosAfterFetch given at construction, after which the unread count is signalled and the
 * list regains focus.
 */
package com.fennoria.pf_mky_timeline_fragment.search.usecase

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.pf_mky_timeline_fragment.MkyTimelineFragment
import com.fennoria.pf_timeline_fragment_impl.reflector.MergedDataReflector
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.timeline_repository.repository.MisskeySearchRepository
import androidx.lifecycle.viewModelScope
import java.util.LinkedList

class MkySearchFetcher(
    private val f: MkyTimelineFragment,
    private val scrollPosAfterFetch: ScrollPosAfterFetch,
) {
    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    private val viewModel = f.viewModel
    private val mainActivityViewModel = f.mainActivityViewModel
    private val logger = f.logger

    suspend fun fetchAsync(queryText: String, pager: MkyPager) {
        try {
            // The repository works on this copy, not on viewModel.mStatusList itself. The same
            // copy is later passed with the merge result to reflectMergedDataToList.
            val list: LinkedList<ListData> = LinkedList(viewModel.mStatusList)
            val mergeResult = FragmentCoroutineUtil.networkLoading(f) {
                MisskeySearchRepository(
                    logger,
                    pagerFragmentViewModel.lastMisskeyRequestDelegate,
                    pagerFragmentViewModel.viewModelScope,
                ).fetchAsync(pagerFragmentViewModel.paneInfo, pagerFragmentViewModel.tabAccountIdWIN, queryText, pager, list, f.requireContext())
            }
            logger.dd("done, start after logic")

            // 最終ロード情報更新
            pagerFragmentViewModel.setLastLoadedTime()

            // プログレスアニメーション停止
            f.setSwipeRefreshLayoutRefreshing(false)

            // 先頭行の位置を取得する
            val scrollInfo = f.mRecyclerViewPresenter.getScrollInfo()
            logger.dd("getScrollInfo[$scrollInfo]")

            // update data
            MergedDataReflector(f, viewModel, scrollPosAfterFetch)
                .reflectMergedDataToList(mergeResult, list, scrollInfo)

            // unreadCount更新
            mainActivityViewModel.unreadCountUpdated.call()

            // フォーカスをセットする
            f.mRecyclerViewPresenter.requestFocus()
        } catch (e: Throwable) {
            // A failure at any earlier step, the UI steps included, skips every remaining step and
            // is passed here instead.
            FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
        }
    }
}
