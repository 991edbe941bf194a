package com.fennoria.pf_fediverse.mst_search.usecase

import androidx.lifecycle.viewModelScope

import com.fennoria.domain.ScrollPosType
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_fediverse.mst_timeline.MstTimelineFragment
import com.fennoria.pf_legacy_timeline.reflector.MergedDataReflector
import com.fennoria.timeline_repository.repository_fediverse.MastodonSearchRepository

import java.util.LinkedList

import mastodon4j.api.Range

class MstSearchFetcher(
    private val f: MstTimelineFragment,
    private val scrollPosType: ScrollPosType,
) {
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl = f.pagerFragmentViewModel
    private val viewModel = f.viewModel
    private val mainActivityViewModel = f.mainActivityViewModel
    private val logger = f.logger

    suspend fun fetchAsync(queryText: String, range: Range) {
        // Any failure from fetching or reflecting is passed to handleException, so it is never
        // thrown to the caller.
        try {
            // データ取得
            val statusList = LinkedList(viewModel.mStatusList)
            val mergeResult = FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                (MastodonSearchRepository(
                    logger,
                    pagerFragmentViewModel.lastMastodonRequestDelegate,
                    pagerFragmentViewModel.viewModelScope,
                    f.requireContext()
                )
                    .fetchAsync(
                        pagerFragmentViewModel.paneInfo,
                        pagerFragmentViewModel.tabAccountIdWIN,
                        queryText,
                        range,
                        statusList
                    ))
            }


            logger.dd { "done, start after logic" }
            pagerFragmentViewModel.setLastLoadedTime() // 未読判定のため読み込み時刻を更新

            // スワイプリフレッシュ
            f.setSwipeRefreshLayoutRefreshing(false)

            // 読み込み完了後処理
            val layoutManagerState = f.mRecyclerViewPresenter.getScrollInfo()
            logger.dd { "getScrollInfo[$layoutManagerState]" }

            // The scroll state read just before the list changes is passed in so the reflector can
            // place the view according to scrollPosType.
            MergedDataReflector(f, viewModel, scrollPosType)
                .reflectMergedDataToList(
                    mergeResult,
                    statusList,
                    layoutManagerState
                )

            // unreadCount更新
            mainActivityViewModel.unreadCountUpdated.call()

            // フォーカスをRecyclerViewへ
            f.mRecyclerViewPresenter.requestFocus()

        } catch (e: Throwable) {
            f.pagerFragmentViewModel.handleException(e)
        }
    }

}
