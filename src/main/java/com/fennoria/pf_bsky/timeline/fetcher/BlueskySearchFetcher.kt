/*
 * Runs a Bluesky search for queryText and loads the results into a lazy column. The delegate
 * drives the fetch for the scroll position and list data. Its callback builds a
 * BlueskySearchTimelineRepository and passes the query together with the pane, pager, tab account
 * and beforeFirstResultOrNull. Once results arrive, the last list item's id starts the
 * deletable-tab-records checker.
 */
package com.fennoria.pf_bsky.timeline.fetcher

import org.koin.core.component.KoinComponent

import androidx.lifecycle.viewModelScope

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.ScrollPosType
import com.fennoria.domain_bsky.BsPager
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.lazy_column.LazyColumnFetcherDelegate
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import com.fennoria.timeline_repository.repository_bsky.BlueskySearchTimelineRepository

import jp.quasatro.util.MyContext
import jp.quasatro.util.MyLogger

class BlueskySearchFetcher(private val lazyColumnViewModel: LazyColumnViewModel) : KoinComponent {

    private val pagerFragmentViewModel: PagerFragmentViewModelImpl = lazyColumnViewModel.pagerFragmentViewModel
    private val logger: MyLogger = pagerFragmentViewModel.logger
    private val mPaneInfo: PaneInfo = pagerFragmentViewModel.paneInfo

    /**
     * queryText is used only by the repository call, while position and listData go to the
     * delegate.
     */
    suspend fun fetchAsync(
        queryText: String,
        bsPager: BsPager,
        position: ScrollPosType,
        listData: List<ListData>,
    ) {
        try {
            val lazyColumnFetcherDelegate = LazyColumnFetcherDelegate(lazyColumnViewModel, listData)
            val result = lazyColumnFetcherDelegate.fetchAsync(position) { beforeFirstResultOrNull ->
                BlueskySearchTimelineRepository(
                    logger,
                    pagerFragmentViewModel.lastBlueskyRequestDelegate,
                    pagerFragmentViewModel.viewModelScope,
                    MyContext.getContext(),
                ).fetchAsync(
                    queryText = queryText,
                    mPaneInfo = mPaneInfo,
                    bsPager = bsPager,
                    tabAccountIdWIN = pagerFragmentViewModel
                        .tabAccountIdWIN,
                    beforeFirstResultOrNull = beforeFirstResultOrNull,
                )
            }
            // Only the count of newTweets is logged; the result is not used otherwise.
            logger.dd { "result[${result.newTweets.size}]" }
            // This reads the list state after the delegate has returned, so an empty list yields a
            // null id for the checker.
            val oldestItem = lazyColumnViewModel.listItems.value.lastOrNull()?.id
            pagerFragmentViewModel.startDeletableTabRecordsChecker(oldestItem)
        } catch (e: Throwable) {
            // Throwables from the delegate, the repository or the checker start are passed to
            // handleException rather than rethrown.
            pagerFragmentViewModel.handleException(e)
        }
    }
}
