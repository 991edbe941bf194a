/*
 * Runs a search for the timeline fragment and merges the results into its status list. A copy of
 * the current list is handed to a search repository inside networkLoading. Afterwards the load
 * time is recorded, the refresh indicator is stopped, scroll info is captured, the merged data is
 * applied, the unread count is signalled and focus returns to the list. Any Throwable from these
 * steps goes to handleException.
 */
package com.fennoria.pf_fediverse.mky_search.usecase

import androidx.lifecycle.viewModelScope

import com.fennoria.domain.ScrollPosType
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_fediverse.mky_timeline.MkyTimelineFragment
import com.fennoria.pf_legacy_timeline.reflector.MergedDataReflector
import com.fennoria.timeline_repository.repository_fediverse.MisskeySearchRepository

import java.util.LinkedList

class MkySearchFetcher(
    private val f: MkyTimelineFragment,
    private val scrollPosType: ScrollPosType
) {
    /**
     * Read from the fragment once, when this object is built.
     */
    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    private val viewModel = f.viewModel
    private val mainActivityViewModel = f.mainActivityViewModel
    private val logger = f.logger
    suspend fun fetchAsync(
        queryText: String,
        pager: MkyPager
    ) {
        try {
            // The repository and reflector work on this copy rather than on the view model's list
            // itself.
            val statusList = LinkedList(viewModel.mStatusList)
            val result = FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                // A new repository is created for each fetch.
                val mySearchRepository =
                    MisskeySearchRepository(
                        logger,
                        pagerFragmentViewModel.lastMisskeyRequestDelegate,
                        pagerFragmentViewModel.viewModelScope,
                    )
                mySearchRepository.fetchAsync(
                    pagerFragmentViewModel.paneInfo,
                    pagerFragmentViewModel.tabAccountIdWIN,
                    queryText,
                    pager,
                    statusList,
                    f.requireContext()
                )
            }
            logger.dd { "done, start after logic" }
            pagerFragmentViewModel.setLastLoadedTime()
            f.setSwipeRefreshLayoutRefreshing(false)
            // Captured before merging so the reflector can place the scroll position according to
            // scrollPosType.
            val scrollInfo = f.mRecyclerViewPresenter.getScrollInfo()
            logger.dd { "getScrollInfo[$scrollInfo]" }
            val reflector = MergedDataReflector(
                f,
                viewModel,
                scrollPosType
            )
            reflector
                .reflectMergedDataToList(result, statusList, scrollInfo)
            mainActivityViewModel.unreadCountUpdated.call()
            f.mRecyclerViewPresenter.requestFocus()
        } catch (e: Throwable) {
            // Errors thrown after the fetch, during the merge, are routed here as well.
            f.pagerFragmentViewModel.handleException(e)
        }
    }
}
