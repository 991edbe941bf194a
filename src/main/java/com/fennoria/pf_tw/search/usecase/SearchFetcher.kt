/*
 * Runs one search for a twitter4j Query and merges the results into the search timeline's list.
 * fetchAsync snapshots the current list, runs GraphQLTwitterSearchRepository inside
 * FragmentCoroutineUtil.networkLoadingWithPagerClear, then stops the refresh indicator, reads the
 * scroll info and hands the result, snapshot and scroll info to MergedDataReflector. After the
 * merge it updates the save/delete button, signals an unread count update and requests focus. On
 * the home screen it may also start the reply loader. Cancellation is rethrown; any other failure
 * goes to the pager view model's handleException.
 */
package com.fennoria.pf_tw.search.usecase

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ScrollPosType
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_legacy_timeline.reflector.MergedDataReflector
import com.fennoria.pf_tw.search.TwSearchTimelineFragment
import com.fennoria.timeline_repository.repository_tw.GraphQLTwitterSearchRepository
import java.util.LinkedList
import kotlin.coroutines.cancellation.CancellationException
import twitter4j.Query

class SearchFetcher(
    private val fragment: TwSearchTimelineFragment,
    private val scrollPosType: ScrollPosType
) {
    private val pagerFragmentViewModel = fragment.pagerFragmentViewModel
    private val viewModel = fragment.viewModel
    private val mainActivityViewModel = fragment.mainActivityViewModel
    private val logger = fragment.logger

    suspend fun fetchAsync(query: Query) {
        try {
            // A copy of mStatusList taken before the fetch, so the repository and the reflector
            // below both work from the same snapshot.
            val moreReadListDataList = LinkedList<ListData>(fragment.viewModel.mStatusList)

            // 指定クエリで検索を実行する
            val mergeResult = FragmentCoroutineUtil.networkLoadingWithPagerClear(viewModel) {
                // A new repository is built on every fetch, sharing the pager view model's
                // lastTwitterRequestDelegate and viewModelScope.
                val twitterSearchRepository =
                    GraphQLTwitterSearchRepository(
                        logger,
                        pagerFragmentViewModel.lastTwitterRequestDelegate,
                        pagerFragmentViewModel.viewModelScope
                    )
                twitterSearchRepository.fetchAsync(
                    pagerFragmentViewModel.paneInfo,
                    pagerFragmentViewModel.tabAccountIdWIN.accountId,
                    query,
                    moreReadListDataList,
                    viewModel.mShowFirstRTOnlyMode,
                )
            }
            logger.dd { "done, start after logic" }

            // フッター消す
            pagerFragmentViewModel.setLastLoadedTime()

            fragment.setSwipeRefreshLayoutRefreshing(false)

            // スクロール情報
            val scrollInfo = fragment.mRecyclerViewPresenter.getScrollInfo()
            logger.dd { "getScrollInfo[$scrollInfo]" }

            // マージ結果を反映する
            MergedDataReflector(fragment, viewModel, scrollPosType).reflectMergedDataToList(
                mergeResult,
                moreReadListDataList,
                scrollInfo
            )

            fragment.updateSearchSaveDeleteButton()

            mainActivityViewModel.unreadCountUpdated.call()
            fragment.mRecyclerViewPresenter.requestFocus()

            // The reply loader is only considered on the home screen, and only if its own
            // elapsed-time check passes.
            if (mainActivityViewModel.isHome) {
                fragment.twitterFragmentViewModel.startNewReplyTopDataLoaderIfTimeHasElapsed(
                    mainActivityViewModel,
                    fragment.requireContext()
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being caught below as an
            // error.
            throw e
        } catch (e: Throwable) {
            fragment.pagerFragmentViewModel.handleException(e)
        }
    }
}
