/*
 * Runs a Mastodon search for a query and range on behalf of a timeline fragment, then merges the
 * result into that fragment's status list. fetchAsync snapshots the current list and builds a
 * MastodonSearchRepository inside FragmentCoroutineUtil.networkLoading. It hands the snapshot to
 * the repository and, after the fetch, to MergedDataReflector. Once loading finishes it records
 * the load time, stops the refresh spinner, captures scroll info, reflects the data, signals an
 * unread-count update and refocuses the list. Any throwable goes to the fragment's common error
 * message helper.
 */
package com.fennoria.pf_mst_timeline_fragment.search.usecase

import androidx.lifecycle.viewModelScope
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.pf_mst_timeline_fragment.MstTimelineFragment
import com.fennoria.pf_timeline_fragment_impl.reflector.MergedDataReflector
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.timeline_repository.repository.MastodonSearchRepository
import java.util.LinkedList
import mastodon4j.api.Range

class MstSearchFetcher(
    private val f: MstTimelineFragment,
    private val scrollPosAfterFetch: ScrollPosAfterFetch
) {
    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    private val viewModel = f.viewModel
    private val mainActivityViewModel = f.mainActivityViewModel
    private val logger = f.logger

    suspend fun fetchAsync(queryText: String, range: Range) {
        try {
            // The copy keeps the pre-fetch list fixed, so the repository and the reflector compare
            // against the same contents even if mStatusList changes during the await.
            val prevStatusList = LinkedList(viewModel.mStatusList)

            val result = FragmentCoroutineUtil.networkLoading(f) {
                val lastMastodonRequestDelegate = pagerFragmentViewModel.lastMastodonRequestDelegate
                val searchRepository = MastodonSearchRepository(
                    logger,
                    lastMastodonRequestDelegate,
                    pagerFragmentViewModel.viewModelScope,
                    f.requireContext()
                )
                searchRepository.fetchAsync(
                    pagerFragmentViewModel.paneInfo,
                    pagerFragmentViewModel.tabAccountIdWIN,
                    queryText,
                    range,
                    prevStatusList
                )
            }

            logger.dd("done, start after logic")

            pagerFragmentViewModel.setLastLoadedTime()

            f.setSwipeRefreshLayoutRefreshing(false)

            // Scroll info is read before the list is changed and is passed to the reflector
            // together with the snapshot and the configured scroll position.
            val scrollInfo = f.mRecyclerViewPresenter.getScrollInfo()
            logger.dd("getScrollInfo[${scrollInfo}]")
            val reflector = MergedDataReflector(f, viewModel, scrollPosAfterFetch)
            reflector.reflectMergedDataToList(result, prevStatusList, scrollInfo)

            mainActivityViewModel.unreadCountUpdated.call()

            f.mRecyclerViewPresenter.requestFocus()

        } catch (t: Throwable) {
            // A failure anywhere above, in loading or in reflecting, ends here, so the
            // unread-count signal and the focus request are skipped.
            FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, t)
        }
    }
}
